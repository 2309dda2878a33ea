package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

// Not a Realm/MongoDB model object
// Rather it groups LegacyPdfPage objects together into a *legacy* data structure container
data class LegacyPdfStack(val issueId: Int, val sectionId: Int, val stackId: Int, val stackSide: StackSide) {

    /**
     * LEFT and RIGHT map to ordinals 0 and 1; any other side value has to fall back to UNKNOWN, so
     * keep this order when adding entries.
     */
    enum class StackSide {
        LEFT, // 0
        RIGHT, // 1
        UNKNOWN
    }

    // Pages for a single legacy stack view
    val pages: MutableList<LegacyPdfPage> = mutableListOf()
}
