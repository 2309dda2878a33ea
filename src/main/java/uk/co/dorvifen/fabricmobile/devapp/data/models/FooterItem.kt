package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * Model for footer adapter items - provides the controller with
 * data surrounding an adapter object
 */
data class FooterItem(
    // Marketing action
    val action: String?,
    // Generic media link, interpreted depending on action
    val link: String?,
    // File path
    val filePath: String,
    // Mobile file path
    val filePathMobile: String,
    // Timestamp of the item
    val timestamp: Long,
    // Deep link to launch from the item
    val adaptDeepLink: String?
){
    /**
     * Field name strings for this model; FIELD_MARKETING_ACTION maps to the action property, so
     * these names differ from the Kotlin property names where noted.
     */
    companion object {
        const val FIELD_MARKETING_ACTION = "marketingAction"
        const val FIELD_LINK = "link"
        const val FIELD_ADAPT_DEEP_LINK = "adaptDeepLink"
        const val FIELD_FILE_PATH = "filePath"
        const val FIELD_FILE_PATH_MOBILE = "filePathMobile"
        const val FIELD_TIMESTAMP = "timestamp"
    }
}
