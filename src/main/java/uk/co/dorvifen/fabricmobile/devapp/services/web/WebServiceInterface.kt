/*
 * Most requests come in two forms: one hands the result to a completion handler, and the Sync one
 * returns it. The callers shown run the Sync forms off the main thread.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests to the backend. Every failure reaches the caller as null.
 */
interface WebServiceInterface {
    fun getJsonArray(path: String, completionHandler: (JSONArray?) -> Unit)
    fun getJsonArraySync(path: String): JSONArray?
    fun getJsonObject(path: String, completionHandler: (JSONObject?) -> Unit)
    fun getJsonObjectSync(path: String): JSONObject?
    fun getString(path: String, completionHandler: (String?) -> Unit)
    fun getStringSync(path: String): String?
    fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit)
    /**
     * The only string-map post; post requires a body, while postSyncJson and postSyncString accept
     * null.
     */
    fun postStringWithParamsSync(path: String, params: Map<String, String>): String?
    fun postSyncJson(path: String, params: JSONObject?): JSONObject?
    fun postSyncString(path: String, params: JSONObject?): String?
}
