/*
 * Tracks one queued download of a content object: where it comes from, a temporary path and a
 * final local path. Its downloadId and downloadStatus are vars, so they can be set after creation.
 * getStatusFromString maps status text back to the enum.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.util.Locale

data class DownloadRecord(
    val id: String,
    val queueTime: Long,

    val downloadSerial: Int,
    var downloadId: Long?,

    val contentObjectId: String,

    val sourceUrl: String,
    val tempPath: String,
    val localFilePath: String,

    var downloadStatus: DownloadRecordStatus?
) {
    enum class DownloadRecordStatus {
        QUEUED,
        DOWNLOADING,
        UNZIPPING,
        CANCELLED,
        CANCELLING,
        FAILED,
        DOWNLOADED,
    }

    companion object {
        fun getStatusFromString(input: String): DownloadRecordStatus? {
            // Upper-casing and then lower-casing with Locale.ROOT leaves the text lowercase, so
            // the match ignores case: "Failed" gives FAILED. Any other text, including text with
            // surrounding spaces, gives null.
            return when(input.uppercase(Locale.ROOT).lowercase(Locale.ROOT)) {
                "queued" -> DownloadRecordStatus.QUEUED
                "downloading" -> DownloadRecordStatus.DOWNLOADING
                "unzipping" -> DownloadRecordStatus.UNZIPPING
                "cancelled" -> DownloadRecordStatus.CANCELLED
                "cancelling" -> DownloadRecordStatus.CANCELLING
                "failed" -> DownloadRecordStatus.FAILED
                "downloaded" -> DownloadRecordStatus.DOWNLOADED
                else -> null
            }
        }

        const val FIELD_ID: String = "id"
        const val FIELD_QUEUE_TIME: String = "queueTime"
        const val FIELD_DOWNLOAD_SERIAL: String = "downloadSerial"
        const val FIELD_DOWNLOAD_ID: String = "downloadId"
        /**
         * The key here is "contentId" though the property is contentObjectId; likewise
         * FIELD_LOCAL_PATH is "localPath" for localFilePath.
         */
        const val FIELD_CONTENT_ID: String = "contentId"
        const val FIELD_SOURCE_URL: String = "sourceUrl"
        const val FIELD_TEMP_PATH: String = "tempPath"
        const val FIELD_LOCAL_PATH: String = "localPath"
        const val FIELD_DOWNLOAD_STATUS: String = "downloadStatus"
    }
}
