package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

// Not a Realm/MongoDB model object
// Rather it groups legacy PDF stacks together into a *legacy* data structure container
data class LegacyPdfSection(val issueId: Int, val sectionId: Int, val orientation: Int) {

    // Stacks belonging to this legacy section
    val stacks: MutableList<LegacyPdfStack> = mutableListOf()
}
