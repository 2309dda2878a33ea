/*
 * Runs the background half of queueing an issue download. It loads the issue, marks it PREPARING
 * or PREPARING_UPDATE and broadcasts that, then routes by legacyType. Streaming issues fetch their
 * manifest JSON through the web service and queue one download per listed zip on a new thread;
 * non-streaming issues queue their single file directly on this thread. An unknown type, a missing
 * issues directory, a blank URL or an absent manifest marks the issue FAILED. The PREPARING status
 * set here is what queueStreamingIssueDownload checks before moving the issue to QUEUED, which is
 * how a cancel during the fetch is detected.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.downloading

import android.util.Log
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceInterface

/**
 * Implements () -> Unit so it can be passed as a thread block. It reaches the manager's internal
 * database service, issues directory, web service and broadcast method.
 */
internal class IssueDownloadManagerQueueIssueDownloadClosure(
    private val manager: IssueDownloadManager,
    private val issueId: String,
    private val isUpdate: Boolean,
    private val retryFailedOnly: Boolean
) : () -> Unit {

    override fun invoke() {
        // A missing issue ends the run without changing anything.
        val issue = DatabaseController(manager.databaseService as DatabaseServiceInterface).getIssue(issueId)
        if (issue == null) {
            Log.e(IssueDownloadManager.TAG, "Could not find issue for ID of $issueId")
            return
        }

        val path = manager.issuesDirectory?.path
        // Without an issues directory the issue is saved as FAILED, with no broadcast.
        if (path == null) {
            Log.e(IssueDownloadManager.TAG, "No download path")
            issue.downloadStatus = Issue.DownloadStatus.FAILED
            DatabaseController(manager.databaseService as DatabaseServiceInterface).updateIssue(issue)
            return
        }

        issue.downloadStatus = if (isUpdate) Issue.DownloadStatus.PREPARING_UPDATE else Issue.DownloadStatus.PREPARING
        DatabaseController(manager.databaseService as DatabaseServiceInterface).updateIssue(issue)
        manager.broadcastIssueUpdate(issue)

        when (issue.legacyType) {
            Issue.PdfFormat.STREAMING -> {
                val url = issue.legacyUrl.orEmpty()
                if (url.isBlank()) {
                    Log.e(IssueDownloadManager.TAG, "Manifest URL was null or blank")
                    issue.downloadStatus = Issue.DownloadStatus.FAILED
                    DatabaseController(manager.databaseService as DatabaseServiceInterface).updateIssue(issue)
                    manager.broadcastIssueUpdate(issue)
                    return
                }

                // The manifest is handled on a new thread, away from the callback's thread
                WebServiceController(manager.jsonService as WebServiceInterface).getJsonObject(url) { data ->
                    thread {
                        // A null manifest fails the issue and broadcasts the change.
                        if (data == null) {
                            Log.e(IssueDownloadManager.TAG, "No manifest.json data")
                            issue.downloadStatus = Issue.DownloadStatus.FAILED
                            DatabaseController(manager.databaseService as DatabaseServiceInterface).updateIssue(issue)
                            manager.broadcastIssueUpdate(issue)
                            return@thread
                        }
                        // Passes the issue object read before the fetch;
                        // queueStreamingIssueDownload reads the stored status again itself before
                        // changing it.
                        manager.queueStreamingIssueDownload(data, issue, isUpdate, path, retryFailedOnly)
                    }
                }
            }
            Issue.PdfFormat.NON_STREAMING -> {
                manager.queueNonStreamingIssueDownload(issue, isUpdate, path)
            }
            else -> {
                Log.e(IssueDownloadManager.TAG, "Can't handle this type of issue")
                issue.downloadStatus = Issue.DownloadStatus.FAILED
                DatabaseController(manager.databaseService as DatabaseServiceInterface).updateIssue(issue)
                manager.broadcastIssueUpdate(issue)
            }
        }
    }
}
