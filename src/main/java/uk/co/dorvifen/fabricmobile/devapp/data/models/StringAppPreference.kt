/*
 * A single string key and value pair. The companion holds its field keys plus two preference key
 * names.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class StringAppPreference(
    val key: String,
    val value: String
) {
    companion object {
        const val FIELD_KEY = "key"
        const val FIELD_VALUE = "value"

        const val PREF_LAST_ACTIVE_DOWNLOAD_ID = "activeDownloadId"
        const val PREF_LAST_SFIS_CHECKSUM = "notifiedOfCleartextBug"
    }
}
