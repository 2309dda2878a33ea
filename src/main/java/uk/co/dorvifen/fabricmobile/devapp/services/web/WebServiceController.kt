/*
 * Passes every request unchanged to the WebServiceInterface given at construction and returns its
 * result, so callers such as WebServiceController(VolleyWebService()) choose the transport. It
 * adds no caching, retry or error handling: null results and completion handlers go straight
 * through.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import org.json.JSONArray
import org.json.JSONObject

class WebServiceController(injection: WebServiceInterface) : WebServiceInterface {

    /**
     * The controller's only state; every method forwards to it.
     */
    private val service: WebServiceInterface = injection

    override fun getJsonArray(path: String, completionHandler: (JSONArray?) -> Unit) {
        service.getJsonArray(path, completionHandler)
    }

    /**
     * The Sync forms return the service's value directly and take as long as the service does.
     */
    override fun getJsonArraySync(path: String): JSONArray? {
        return service.getJsonArraySync(path)
    }

    override fun getJsonObject(path: String, completionHandler: (JSONObject?) -> Unit) {
        service.getJsonObject(path, completionHandler)
    }

    override fun getJsonObjectSync(path: String): JSONObject? {
        return service.getJsonObjectSync(path)
    }

    override fun getString(path: String, completionHandler: (String?) -> Unit) {
        service.getString(path, completionHandler)
    }

    override fun getStringSync(path: String): String? {
        return service.getStringSync(path)
    }

    override fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit) {
        service.post(path, params, completionHandler)
    }

    /**
     * Form parameters as a string map, unlike the JSONObject bodies of the other posts.
     */
    override fun postStringWithParamsSync(path: String, params: Map<String, String>): String? {
        return service.postStringWithParamsSync(path, params)
    }

    override fun postSyncJson(path: String, params: JSONObject?): JSONObject? {
        return service.postSyncJson(path, params)
    }

    override fun postSyncString(path: String, params: JSONObject?): String? {
        return service.postSyncString(path, params)
    }
}
