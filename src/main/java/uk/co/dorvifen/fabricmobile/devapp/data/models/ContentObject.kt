/*
 * Holds one content node as a value with nullable parent and root ids, an integer order and enum
 * access, visibility and display type; only thumbnail can change after creation.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.VisibilityLevel

data class ContentObject(
    val id: String,
    val parentId: String?,
    val rootId: String?,
    val title: String,
    val subtitle: String?,
    val accessibility: AccessLevel,
    val visibilityLevel: VisibilityLevel,
    val order: Int,
    var thumbnail: String?,
    val displayType: ContentObjectType
) {
    /**
     * Some key strings differ from the property names: accessibility uses "access",
     * visibilityLevel uses "visibility", thumbnail uses "thumbnailUrl" and displayType uses
     * "type".
     */
    companion object {
        const val FIELD_ID: String = "id"
        const val FIELD_PARENT_ID: String = "parentId"
        const val FIELD_ROOT_ID: String = "rootId"
        const val FIELD_TITLE: String = "title"
        const val FIELD_SUBTITLE: String = "subtitle"
        const val FIELD_ACCESS: String = "access"
        const val FIELD_VISIBLE: String = "visibility"
        const val FIELD_ORDER: String = "order"
        const val FIELD_THUMBNAIL_URL: String = "thumbnailUrl"
        const val FIELD_TYPE: String = "type"
    }
}
