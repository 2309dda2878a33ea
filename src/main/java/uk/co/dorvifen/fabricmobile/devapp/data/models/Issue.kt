package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.io.File

/**
 * An issue as the app keeps it: the feed's details, whether it is owned, its download state and
 * where its downloaded files are.
 */
class Issue(
    val id: String,
    var publishDate: Long
) {
    var owned: Boolean = false
    var special: Boolean = false
    var hidden: Boolean = false
    var free: Boolean = false
    var downloadStatus: DownloadStatus? = DownloadStatus.NOT_DOWNLOADED
    var legacyType: PdfFormat? = null
    var legacyIssueId: String? = null
    var legacyUrl: String? = null
    var productSku: String? = null
    var issueDescription: String? = null
    var lastOpenedPage: Int? = null
    var screenshotUrls: List<String>? = null
    var legacyRootDirectory: File? = null
    var legacyManifestFile: File? = null

    enum class DownloadStatus {
        NOT_DOWNLOADED,
        DOWNLOADED,
        QUEUED,
        QUEUED_UPDATE,
        PREPARING,
        PREPARING_UPDATE,
        DOWNLOADING,
        DOWNLOADING_UPDATE,
        UNZIPPING,
        UNZIPPING_UPDATE,
        CANCELLED,
        CANCELLING,
        CANCELLING_UPDATE,
        FAILED,
        FAILED_UPDATE,
        REMOVED,
        UPDATE_NEEDED
    }

    enum class PdfFormat {
        STREAMING,
        NON_STREAMING,
        PDF_ONLY
    }

    companion object {
        /**
         * Reads back a status stored by its name; null or unknown text (such as "null") gives null.
         */
        fun getStatusFromString(input: String?): DownloadStatus? =
            DownloadStatus.values().firstOrNull { it.name == input }

        fun getPdfFormatFromString(input: String): PdfFormat? =
            PdfFormat.values().firstOrNull { it.name == input }
    }
}
