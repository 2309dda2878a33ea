package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

/**
 * One page of a stack in a given orientation; the ids locate it within issue, section and stack.
 */
data class LegacyPdfPage(
    val issueId: Int,
    val sectionId: Int,
    val stackId: Int,
    val pageId: Int,
    val orientation: PageOrientation){

    var objectSource: String? = null
    var backgroundSource: String? = null
    var previewPath: String? = null
    var thumbPath: String? = null
    var width: Double? = null
    var height: Double? = null
    /**
     * Both positions are assigned by LegacyPdfIssue while walking the manifest in stack order.
     */
    var portraitId: Int? = null// position of the stack within the issue
    var landscapeId: Int? = null// position of the spread within the issue

    enum class PageOrientation(val orientation: String) {
        PORTRAIT("portrait"),
        LANDSCAPE("landscape"),
        UNKNOWN("unknown")
    }
}
