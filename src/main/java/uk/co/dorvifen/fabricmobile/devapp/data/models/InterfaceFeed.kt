package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * Model a pairing of when the interface list was last checked, and the checksum
 * it returned.
 */
data class InterfaceFeed(
    // Timestamp of last check
    val lastChecked: Long,
    // Checksum, as a string
    val checksum: String
){
    /**
     * Field name strings for the stored feed record; renaming either breaks lookups that use these
     * keys.
     */
    companion object {
        const val FIELD_LAST_CHECKED = "lastChecked"
        const val FIELD_CHECKSUM = "checksum"
    }
}
