package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * All the parts of the adapter data object that the grid needs for the issue grid
 */
data class LibraryAdapterGridObject(
        // Issue ID
        val id: String,
        // Issue title
        val title: String?,
        // Thumbnail URI
        val thumbnail: String?,
        // Owned status
        val owned: Boolean,
        // If it's free
        val free: Boolean,
        // Download status
        val downloadStatus: Issue.DownloadStatus?,
        // Legacy format type
        val legacyType: Issue.PdfFormat?,
        // Price tag
        val priceTag: String?,
        // Sort order
        val order: Long
)
