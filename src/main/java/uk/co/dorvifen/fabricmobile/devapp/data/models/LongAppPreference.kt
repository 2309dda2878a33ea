/*
 * Holds one named preference whose value is a Long, plus constant field names and two preset keys
 * for tracking an active download.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class LongAppPreference (
        val key: String,
        val value: Long
    ){

        companion object {
            const val FIELD_KEY: String = "key"

            /**
             * Preset values for key, naming the active download's total and progress entries.
             */
            const val PREF_LAST_DOWNLOAD_TOTAL = "activeDownloadTotal"
            const val PREF_LAST_DOWNLOAD_PROGRESS = "activeDownloadProgress"

            const val FIELD_VALUE: String = "value"
        }
    }
