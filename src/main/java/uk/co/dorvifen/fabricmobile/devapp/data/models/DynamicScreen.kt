/*
 * Holds one screen's id, optional title and menu text, and its raw JSONObject; the screenJson
 * property's key is "json".
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import org.json.JSONObject

data class DynamicScreen(
    val id: String,
    val title: String?,
    val menuString: String? = null,
    val screenJson: JSONObject,
) {
    companion object {
        const val FIELD_ID: String = "id"
        const val FIELD_TITLE: String = "title"
        const val FIELD_MENU_STRING: String = "menuString"
        const val FIELD_JSON: String = "json"
    }
}
