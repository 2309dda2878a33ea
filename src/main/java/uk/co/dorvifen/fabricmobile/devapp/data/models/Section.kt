/*
 * Identifies a section by a single id string, keyed by FIELD_ID.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class Section(
    val id: String
) {
    companion object {
        const val FIELD_ID = "id"
    }
}
