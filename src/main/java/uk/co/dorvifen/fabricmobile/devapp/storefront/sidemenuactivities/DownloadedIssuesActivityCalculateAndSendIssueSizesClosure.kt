/*
 * Runs as a no-argument function that waits 500 ms on its calling thread, then loads each issue in
 * the activity's id list and turns its download status into a size or status label. Each label is
 * posted to the main looper, where the activity's adapter receives it with the issue id.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.os.Handler
import android.os.Looper
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue.DownloadStatus.*
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager

internal class DownloadedIssuesActivityCalculateAndSendIssueSizesClosure(private val activity: DownloadedIssuesActivity) : Function0<Unit> {
    override fun invoke()
    {
        // Sleep for a bit before reading the sizes
        Thread.sleep(500)

        for (issueId in activity.issueIdList)
        {
            val issue = DatabaseController(activity.databaseService).getIssue(issueId)

            // An issue missing from the database, or one with no legacy root directory, gets no
            // update at all.
            if (issue != null)
            {
                val bundlePath = issue.legacyRootDirectory
                if (bundlePath != null)
                {
                    val newText = when(issue.downloadStatus)
                    {
                        // Only finished, failed or update-needed issues show a measured directory
                        // size; statuses not listed get an empty label.
                        DOWNLOADED, FAILED, UPDATE_NEEDED -> IssueDownloadManager.getHumanReadableFileSize(activity.getDirSize(bundlePath))
                        DOWNLOADING,DOWNLOADING_UPDATE -> "Downloading"
                        UNZIPPING, UNZIPPING_UPDATE -> "Processing"
                        QUEUED, QUEUED_UPDATE -> "Queued"
                        CANCELLING,CANCELLED -> "Cancelled"
                        else -> ""
                    }

                    Handler(Looper.getMainLooper())
                        .post { activity.adapter.issueSizeUpdated(issueId, newText) }
                }
            }
        }
    }
}
