/*
 * Describes one carousel entry, shown as an image or a web page, with two file paths (one marked
 * mobile), a timestamp and an optional deep link.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class CarouselItem(
    val carouselType: CarouselType,
    val action: String?,
    val link: String?,
    val filePath: String,
    val filePathMobile: String,
    val timestamp: Long,
    val adaptDeepLink: String?
) {
    enum class CarouselType {
        IMAGE,
        WEBPAGE
    }

    /**
     * The action property is stored under the key "marketingAction", and action, link and
     * adaptDeepLink may be null.
     */
    companion object {
        const val FIELD_CAROUSEL_TYPE = "carouselType"
        const val FIELD_MARKETING_ACTION = "marketingAction"
        const val FIELD_LINK = "link"
        const val FIELD_FILE_PATH = "filePath"
        const val FIELD_FILE_PATH_MOBILE = "filePathMobile"
        const val FIELD_TIMESTAMP = "timestamp"
        const val FIELD_ADAPT_DEEP_LINK = "adaptDeepLink"
    }
}
