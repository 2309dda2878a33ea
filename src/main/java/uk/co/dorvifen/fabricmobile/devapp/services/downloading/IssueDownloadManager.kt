/*
 * Downloads issue archives through Android's DownloadManager, tracks every file as a
 * DownloadRecord in the database, and unzips finished files into the app's issues directory.
 * Queueing writes QUEUED records that share one queueTime batch. A single check thread waits until
 * no recorded download is still pending, running or paused, reconciles the finished ones, and then
 * starts the next batch, which is enqueued and marked DOWNLOADING. Completion broadcasts and a
 * startup recovery pass hand records to unzipDownloadRecord, which unpacks on a small thread pool
 * and calls finaliseIssue once the batch has no remaining downloads. Each issue status change is
 * announced through local broadcasts, and a 3-second timer warns when active downloads are paused
 * for lack of network.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.downloading

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.ziputilities.ZipUtilities

/**
 * Construction has side effects. It creates the directories, registers a receiver on the given
 * context, and starts the recovery unzip thread, the queue check thread and a 3-second status
 * timer. destroy undoes the receiver, the unzip pool and both timers.
 */
class IssueDownloadManager(val context: Context) {

    companion object {

        var TAG = "Fabric." + IssueDownloadManager::class.java.simpleName

        /**
         * This is read only by setupDirectories during construction, so changing it later does not
         * move the directory of an existing manager.
         */
        var ISSUES_DIRECTORY_NAME = "issues"

        /**
         * These suffixes key the temporary LegacyPdfIssue rows written for updates and for
         * failed-only retries, so those rows do not overwrite the row stored under the plain issue
         * id. finaliseIssue and cancelDownload write the update suffix as a literal, so those must
         * change together with this constant.
         */
        const val TEMPORARY_ISSUE_UPDATE_ID_SUFFIX = "-tempupdate"
        const val TEMPORARY_ISSUE_RETRY_ID_SUFFIX = "-retry"


        /**
         * getStorageAreaAmbivalentFilePath returns any path containing this word unchanged.
         */
        private const val MIGRATED_DIRECTORY_SPLIT = "IMCReader"

        /**
         * Scales in steps of 1024. Below 1024 it returns bytes. Up to 1024 KB it returns KB, and
         * above that MB, then GB beyond 1024 MB. Values above 9 are rounded to whole units,
         * smaller ones get two decimals, and String.format uses the default locale's decimal
         * separator. For example, 5000 gives "4.88 KB", 20480 gives "20 KB", 3145728 gives "3.00
         * MB", and exactly 1048576 stays in the KB branch as "1024 KB" because the MB test is a
         * strict greater-than.
         */
        fun getHumanReadableFileSize(bytes: Long): String {
            val oneKB: Long = 1024

            if (bytes < oneKB) {
                return "$bytes bytes"
            } else if (bytes.toDouble() / oneKB.toDouble() > oneKB) {
                val mbPreRounding = (bytes.toDouble() / oneKB.toDouble()) / oneKB.toDouble()

                if (mbPreRounding > oneKB) {
                    val gbPreRounding = (mbPreRounding / oneKB.toDouble())
                    return "${String.format("%.2f", gbPreRounding)} GB"
                } else if (mbPreRounding > 9) {
                    return "${String.format("%.0f", mbPreRounding)} MB"
                } else {
                    return "${String.format("%.2f", mbPreRounding)} MB"
                }
            } else {
                if ((bytes.toDouble() / oneKB.toDouble()) > 9) {
                    return "${String.format("%.0f", (bytes.toDouble() / oneKB.toDouble()))} KB"
                } else {
                    return "${String.format("%.2f", (bytes.toDouble() / oneKB.toDouble()))} KB"
                }
            }
        }


        /**
         * Re-roots a path under filesDir/splitword by keeping everything after the first
         * occurrence of splitword. For example, "/old/root/issues/legacy/12" with "issues" keeps
         * "/legacy/12" and returns "<filesDir>/issues/legacy/12". It expects splitword to occur in
         * the path.
         */
        fun getStorageAreaAmbivalentFilePath(context: Context, splitword: String, path: String): String {

            return if (path.contains(MIGRATED_DIRECTORY_SPLIT)){
                path
            } else {
                val afterSplitElement = path.substring(path.split(splitword).first().length + splitword.length)
                "${File(context.filesDir, splitword).path}${afterSplitElement}"
            }
        }
    }

    /**
     * This is the subdirectory of the app's external Downloads directory that holds raw zips. It
     * is also the anchor used to turn a record's tempPath back into a path relative to Downloads.
     */
    private val cachePath = "issue-zips"

    internal var jsonService = VolleyWebService()
    /**
     * Every database access below wraps this service in a new DatabaseController.
     */
    internal val databaseService = RealmDatabaseService()

    /**
     * Sized in init to half the processor count, with a minimum of one thread. destroy shuts it
     * down with shutdownNow.
     */
    private val unzipThreadPool: ExecutorService

    /**
     * Runs checkActiveDownloads. A non-null value also stops setUpDownloadStatusThread from
     * starting a second timer.
     */
    private var checkDownloadStatusThread: Timer? = null
    /**
     * Holds the single reconciliation thread. A new one is started only when this is null or
     * terminated.
     */
    private var checkDownloadManagerThread: Thread? = null

    internal var issuesDirectory: File? = null
    private var cacheDirectory: File? = null

    internal var manager: DownloadManager? = null
    private var broadcaster: LocalBroadcastManager? = null
    private var downloadBroadcastReceiver: BroadcastReceiver? = null



    private val zipSesame: String


    /**
     * Directories are set up first because the queueing methods build paths from cacheDirectory
     * and issuesDirectory. The receiver is registered before the recovery and queue threads start,
     * so completions that arrive while they run still reach onActionDownloadComplete.
     */
    init {
        Log.d(TAG, "Initialising download manager...")

        setupDirectories()
        // For example, 8 cores give 4 unzip threads, and 1 core gives 0, which is raised to 1.
        val cores = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1)
        Log.i(TAG, "- Number of unzip threads: $cores (available processing cores: ${Runtime.getRuntime().availableProcessors()})")
        unzipThreadPool = Executors.newFixedThreadPool(cores)

        zipSesame = context.getString(R.string.zipsesame)

        manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        broadcaster = LocalBroadcastManager.getInstance(context)


        // Only ACTION_DOWNLOAD_COMPLETE is handled, and a null intent is ignored.
        downloadBroadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    return
                }

                when(intent.action) {
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE -> onActionDownloadComplete(intent)
                }
            }
        }

        // Registered on the constructor's context; destroy unregisters it using the context passed
        // to destroy.
        ContextCompat.registerReceiver(context, downloadBroadcastReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)

        Log.v(TAG, "- Download manager initialised. Checking for loose ends")
        restartUnzipping()

        ensureCheckDownloadManagerThreadIsRunning()

        setUpDownloadStatusThread()
    }

    // ---------------------------------------------------------------- \\

    private fun broadcastActiveDownloadCancelled(issueId: String) {
        // All broadcasts go through LocalBroadcastManager, so only receivers inside this app see
        // them.
        val broadcast = Intent("activeDownloadCancelled")
        broadcast.putExtra("issueId", issueId)
        broadcaster?.sendBroadcast(broadcast)
    }

    /**
     * For streaming issues, total and remaining count download records in the batch. For the
     * non-streaming progress timer they are byte counts.
     */
    private fun broadcastIssueDownloadProgressed(issue: Issue, total: Int, remaining: Int) {
        val broadcast = Intent("issueDownloadProgressed")
        broadcast.putExtra("issueId", issue.id)
        broadcast.putExtra("total", total)
        broadcast.putExtra("remaining", remaining)

        Log.v(TAG, "Download progress of ${issue.id} - ${total - remaining} ${total}")

        broadcaster?.sendBroadcast(broadcast)
    }

    /**
     * Internal so that the queueing closure can announce the PREPARING and FAILED states it sets.
     */
    internal fun broadcastIssueUpdate(issue: Issue) {

        Log.i(TAG, "Issue status of ${issue.id} is now ${issue.downloadStatus}")

        val broadcast = Intent("issueModified")
        broadcast.putExtra("issueId", issue.id)

        broadcaster?.sendBroadcast(broadcast)
    }

    // ---------------------------------------------------------------- \\

    private fun cancelAllDownloads() {
        Log.i(TAG, "CANCELLING ALL DOWNLOADS")

        // Each cancelDownload call runs on its own thread, so these cancellations proceed
        // concurrently and may still be running when this method returns.
        val queuedIssues =
                DatabaseController(this.databaseService).getIssues(downloadStatus = listOf(
                        Issue.DownloadStatus.QUEUED, Issue.DownloadStatus.DOWNLOADING))

        for (issue in queuedIssues) {
            cancelDownload(issue, isUpdate = false, checkQueueAfterwards = false)
        }
    }

    /**
     * Changes only the database record; unlike cancelDownload, it does not remove the system
     * download.
     */
    private fun cancelDownloadRecord(downloadRecord: DownloadRecord) {
        downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
        DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)
    }

    // ---------------------------------------------------------------- \\

    private fun checkActiveDownloads() {
        // Runs every 3 seconds from the status timer. The lostConnectionButUserHasBeenNotified
        // preference makes the paused notice one-shot: once it is set, nothing is re-sent until no
        // record is DOWNLOADING, and at that point the flag is cleared.
        val activeDownloadIds = DatabaseController(this.databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING))
        val hasNotificationBeenSent = DatabaseController(this.databaseService).getBooleanPreference("lostConnectionButUserHasBeenNotified")

        if (hasNotificationBeenSent == true) {
            if (activeDownloadIds.isEmpty()) {
                DatabaseController(this.databaseService).setBooleanPreference("lostConnectionButUserHasBeenNotified", false)
                Log.i(TAG, "No more active downloads, resetting userInformedAboutConnectionProblem flag")
            }
            return
        }

        if (activeDownloadIds.isEmpty()) {
            return
        }

        // Limits the query to this app's active downloads that the system reports as paused. Only
        // the first matching row's reason is inspected.
        val query = DownloadManager.Query().setFilterById(*activeDownloadIds.toLongArray()).setFilterByStatus(DownloadManager.STATUS_PAUSED)

        val cursor: Cursor? = manager?.query(query)
        cursor?.use {
            if (cursor.moveToFirst()) {
                val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))

                // Waiting for a network sends downloadPausedNoConnection, and waiting for Wi-Fi
                // sends downloadPausedNoWifi. Both set the one-shot flag; any other pause reason
                // is only logged.
                if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
                    val intent = Intent()
                    intent.action = "downloadPausedNoConnection"
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    DatabaseController(this.databaseService).setBooleanPreference("lostConnectionButUserHasBeenNotified", true)
                    Log.d(TAG, "Notifying user that there is no connection")
                } else if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
                    val intent = Intent()
                    intent.action = "downloadPausedNoWifi"
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    DatabaseController(this.databaseService).setBooleanPreference("lostConnectionButUserHasBeenNotified", true)
                    Log.d(TAG, "Notifying user that there is no connection")
                } else {
                    Log.d(TAG, "Paused reason: $reason")
                }
            }
        }
    }

    /**
     * Holds the last (remaining, total) byte pair sent by the non-streaming progress timer, so an
     * unchanged pair is not broadcast again. It is reset to (0, 0) when a non-streaming batch
     * starts and to null on cancel.
     */
    private var lastNonStreamingProgress: Pair<Int, Int>? = null
    /**
     * At most one progress timer is kept; starting a new one cancels the previous one.
     */
    private var nonStreamingProgressUpdateTimer: Timer? = null

    /**
     * Measures free space on the filesystem holding filesDir. Below 200 MB it broadcasts
     * lowSpaceError and returns false. Between 200 and 400 MB it broadcasts lowSpaceWarning unless
     * ignoreWarning is set, and still returns true. For example, 300 MB gives a warning and true,
     * while 150 MB gives an error and false.
     */
    private fun checkAvailableSpace(context: Context, ignoreWarning: Boolean = false): Boolean {
        val path = context.filesDir.path
        val stat = StatFs(path)
        // Both factors are widened to Long before multiplying because the product overflows Int:
        // for example, 4096-byte blocks times 1,000,000 free blocks is about 4.1e9.
        val bytesAvailable = stat.blockSize.toLong() * stat.availableBlocks.toLong()

        val fourHundredMB = 400L * 1024 * 1024
        val twoHundredMB = 200L * 1024 * 1024


        Log.i(TAG, "Available space: ${getHumanReadableFileSize(bytesAvailable)}")

        if (bytesAvailable < fourHundredMB) {
            if (bytesAvailable < twoHundredMB) {
                val intent = Intent("lowSpaceError")
                intent.putExtra("spaceRemainingString", getHumanReadableFileSize(bytesAvailable))
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                return false
            }

            if (!ignoreWarning) {
                val intent = Intent("lowSpaceWarning")
                intent.putExtra("spaceRemainingString", getHumanReadableFileSize(bytesAvailable))
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }

        return true
    }

    // ---------------------------------------------------------------- \\

    private fun checkDownloadManagerForCompletedDownloads() {
        // Runs on checkDownloadManagerThread. If any DOWNLOADING record's system download is still
        // pending, running or paused, it sleeps 2 seconds and calls itself again, so the thread
        // keeps polling. Once none is unfinished, it marks successful downloads DOWNLOADED and
        // unzips them, marks failed ones FAILED, and then starts the next-batch task on a new
        // thread.
        Log.i(TAG, "Checking download manager for completed downloads...")

        val runningDownloadIds = DatabaseController(this.databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING))

        // With nothing marked DOWNLOADING, it goes straight to the next queued batch.
        if (runningDownloadIds.isEmpty()) {
            Log.d(TAG, "No uncleared downloads")

            startDownloadNextIssueInQueueTask()

            return
        }

        Log.d(TAG, "${runningDownloadIds.size} downloads are labelled as active. Verifying downloads now...")

        val query = DownloadManager.Query()
                .setFilterById(*runningDownloadIds.toLongArray())

        val cursor: Cursor? = manager?.query(query)

        // A null cursor is treated like no downloads, and the next batch starts.
        val cursorNN = cursor ?: run {
            Log.e(TAG, "Cursor was null. Probably no downloads.")

            startDownloadNextIssueInQueueTask()
            return
        }

        val unfinishedStatuses = listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)

        if (cursorNN.moveToFirst() && cursorNN.count > 0) {
            do {
                val status = cursorNN.getInt(cursorNN.getColumnIndex(DownloadManager.COLUMN_STATUS))

                if (status in unfinishedStatuses) {
                    Log.e(TAG, "Downloads are still being processed. Let's check later")
                    // The cursor is closed before recursing because the recursive call opens its
                    // own cursor.
                    cursorNN.close()
                    Thread.sleep(2000)
                    checkDownloadManagerForCompletedDownloads()
                    return
                }
            } while (cursorNN.moveToNext())
        }

        if (cursorNN.moveToFirst() && cursorNN.count > 0) {
            do {
                val status = cursorNN.getInt(cursorNN.getColumnIndex(DownloadManager.COLUMN_STATUS))

                val refIdOfCompletedDownload =
                        cursorNN.getLong(cursorNN.getColumnIndex(DownloadManager.COLUMN_ID))

                // A row with no matching record is skipped. In a do-while, continue still
                // evaluates moveToNext, so the cursor advances.
                val downloadRecords = DatabaseController(this.databaseService).getDownloadRecordsForDownloadId(refIdOfCompletedDownload)
                if (downloadRecords.isEmpty()) {
                    Log.e(TAG, "No download record for ID $refIdOfCompletedDownload")
                    continue
                }

                // Only the first record that carries this system download ID is updated.
                val download = downloadRecords.first()
                if (download.downloadStatus == null) {
                    Log.e(TAG, "No download status for issue zip ${download.downloadSerial}")
                    continue
                }

                when (status) {
                    DownloadManager.STATUS_FAILED -> {
                        Log.e(TAG, "Existing download status: failed - ID: $refIdOfCompletedDownload")
                        download.downloadStatus = DownloadRecord.DownloadRecordStatus.FAILED
                        DatabaseController(this.databaseService).updateDownloadRecord(download)
                    }

                    DownloadManager.STATUS_PAUSED -> {
                        Log.w(TAG, "Existing download status: paused - ID: $refIdOfCompletedDownload")
                    }

                    DownloadManager.STATUS_PENDING -> {
                        Log.w(TAG, "Existing download status: pending - ID: $refIdOfCompletedDownload")
                    }

                    DownloadManager.STATUS_RUNNING -> {
                        Log.w(TAG, "Existing download status: running - ID: $refIdOfCompletedDownload")
                    }

                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Log.i(TAG, "Existing download status: successful - ID: $refIdOfCompletedDownload")

                        // DOWNLOADED, rather than UNZIPPING, is what unzipDownloadRecord accepts.
                        // That method hands the work to the unzip pool, so this loop does not wait
                        // for extraction.
                        download.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                        DatabaseController(this.databaseService).updateDownloadRecord(download)

                        unzipDownloadRecord(download)
                    }
                }
            } while (cursorNN.moveToNext())

        }

        cursorNN.close()
        Log.d(TAG, "- Finished checking downloads. Checking for more downloads now.")

        startDownloadNextIssueInQueueTask()
    }

    /**
     * Runs on its own thread and takes one batch, which it treats as belonging to a single issue:
     * queue[0]. It cancels the batch if the issue is no longer wanted. Otherwise it moves the
     * issue to a PREPARING state, enqueues every record with DownloadManager, and then advances
     * the issue to DOWNLOADING unless the issue changed meanwhile.
     */
    private fun downloadNextIssueInQueueTask() {
        val queue = DatabaseController(this.databaseService).getNextBatchOfQueuedDownloads()
        if (queue.isEmpty()) {
            Log.v(TAG, "No downloads queueing.")

            return
        }

        // ignoreWarning is true, so only the below-200 MB error stops here. That cancels every
        // queued and downloading issue, not just this batch.
        if (!checkAvailableSpace(context, true)) {
            Log.e(TAG, "Not enough space. Cancelling downloads")
            cancelAllDownloads()
            return
        }

        // If the issue has gone, the batch records are left as they are.
        val thisIssue = DatabaseController(this.databaseService).getIssue(queue[0].contentObjectId) ?: run {
            Log.e(TAG, "This issue was null!")
            return
        }

        thisIssue.also {
            Log.i(TAG, "Downloading next issue in queue")
            Log.i(TAG, "- Issue status: ${it.downloadStatus}")
            Log.i(TAG, "- Downloads: ${queue.size} files.")

            // An issue in any of these states no longer wants its files, so the whole batch is
            // marked cancelled and the method recurses to the next batch.
            when (it.downloadStatus) {
                Issue.DownloadStatus.NOT_DOWNLOADED, Issue.DownloadStatus.REMOVED, Issue.DownloadStatus.UPDATE_NEEDED,
                Issue.DownloadStatus.CANCELLED, Issue.DownloadStatus.CANCELLING -> {
                    Log.w(TAG, "Cancelling ${queue.size} download requests for recently cancelled issue")


                    for (download in queue) {
                        cancelDownloadRecord(download)
                    }

                    downloadNextIssueInQueueTask()

                    return
                }
                else -> null
            }


            // The PREPARING states set here are what the check after enqueueing looks for; if a
            // cancel changes the status in between, the issue is not advanced to DOWNLOADING.
            when (it.downloadStatus) {
                Issue.DownloadStatus.QUEUED_UPDATE -> {
                    it.downloadStatus = Issue.DownloadStatus.PREPARING_UPDATE
                    DatabaseController(this.databaseService).updateIssue(it)
                    broadcastIssueUpdate(it)
                }

                Issue.DownloadStatus.QUEUED -> {
                    it.downloadStatus = Issue.DownloadStatus.PREPARING
                    DatabaseController(this.databaseService).updateIssue(it)
                    broadcastIssueUpdate(it)
                }
                else -> null
            }


            // A non-streaming issue is one large file, so byte progress is polled every 2 seconds,
            // starting after 2 seconds, and broadcast only when it changes.
            if (it.legacyType == Issue.PdfFormat.NON_STREAMING) {
                lastNonStreamingProgress = Pair(0, 0)

                val task = object: TimerTask() {

                    override fun run() {
                        Log.i(TAG, "Checking progress of non-streaming download")

                        val progress = getProgressOfNonStreamingIssue(it.id)

                        if (progress != lastNonStreamingProgress) {
                            Log.i(TAG, "- Progress was different, updating now")

                            if (progress.second > 1000) {
                                Log.i(TAG, "Stop!")
                            }

                            val total =  progress.second
                            val remaining = progress.first

                            broadcastIssueDownloadProgressed(it, total, remaining)

                            lastNonStreamingProgress = progress
                        }
                    }
                }

                val timer = Timer()
                timer.schedule(task, 2000L, 2000L)

                nonStreamingProgressUpdateTimer?.cancel()
                nonStreamingProgressUpdateTimer = timer
            }
        }

        val startGenerateTime = System.currentTimeMillis()

        // Requests are keyed by sourceUrl, which the enqueue loop below uses to look each request
        // up.
        var requests = mutableMapOf<String, DownloadManager.Request>()

        for (download in queue) {
            val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(download.sourceUrl))
                    .setTitle("Downloading issue fragment ${download.downloadSerial}")
                    .setVisibleInDownloadsUi(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)


            // Path relative to the external Downloads directory
            val subPathAlt = "$cachePath${download.tempPath.substringAfter(cachePath)}"

            // tempPath is "<cacheDirectory>/<subPath>", and cacheDirectory ends in cachePath.
            // Keeping everything from the first cachePath onwards therefore gives the path
            // relative to Downloads: for example, ".../Download/issue-zips/legacy/12/p1.zip"
            // becomes "issue-zips/legacy/12/p1.zip".
            val rootStorageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (rootStorageDirectory == null) {
                Log.e(TAG, "Root storage directory (Downloads) was null, cannot continue")
                continue
            }

            val storageDirectoryPath = "${rootStorageDirectory.path}/$subPathAlt"

            // The destination's parent directories are created before the path is handed to
            // DownloadManager.
            val destinationDirectory = File(storageDirectoryPath).parentFile
            if (destinationDirectory != null && !destinationDirectory.exists()) {
                destinationDirectory.mkdirs()
            }

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, subPathAlt)

            requests[download.sourceUrl] = request

        }

        val endGenerateTime = System.currentTimeMillis()

        // For example, 8 cores give 7 enqueue threads, and 1 core is raised to 2, which gives 1
        // thread.
        val threads = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)

        val queueThreads = threads-1

        val queueThreadPool = Executors.newFixedThreadPool(queueThreads)
        Log.d(TAG, "Created executor with $queueThreads threads.")

        for (download in queue) {
            queueThreadPool.execute {
                // The ID returned by enqueue is saved on the record with DOWNLOADING status. Later
                // queries by status and by download ID match against it.
                val id = manager?.enqueue(requests[download.sourceUrl]!!)

                val id2 = id ?: run {
                    Log.e(TAG, "- Download has no ref id.?")
                    return@execute
                }

                download.downloadId = id2
                download.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADING
                DatabaseController(this.databaseService).updateDownloadRecord(download)
            }
        }

        // Waits at most 7 seconds. Enqueues still running after that carry on in the background
        // while the status check below proceeds.
        queueThreadPool.shutdown()
        queueThreadPool.awaitTermination(7, TimeUnit.SECONDS)

        val endRequestsTime = System.currentTimeMillis()

        // The issue is read again because cancelDownload may have run during enqueueing. If it is
        // CANCELLED, each record is read fresh and marked cancelled; otherwise the PREPARING
        // states advance to the matching DOWNLOADING states.
        val latestDownload = DatabaseController(this.databaseService).getIssue(queue[0].contentObjectId)
        latestDownload?.let {
            when (it.downloadStatus) {
                Issue.DownloadStatus.CANCELLED -> {
                    queue.forEach {
                        val download = DatabaseController(this.databaseService).getDownloadRecord(it.id)
                        download?.let {
                            cancelDownloadRecord(it)
                        }
                    }
                }

                Issue.DownloadStatus.PREPARING -> {
                    thisIssue.downloadStatus = Issue.DownloadStatus.DOWNLOADING

                    DatabaseController(this.databaseService).updateIssue(thisIssue)
                    broadcastIssueUpdate(thisIssue)
                }

                Issue.DownloadStatus.PREPARING_UPDATE -> {
                    thisIssue.downloadStatus = Issue.DownloadStatus.DOWNLOADING_UPDATE

                    DatabaseController(this.databaseService).updateIssue(thisIssue)
                    broadcastIssueUpdate(thisIssue)
                }

                else -> null
            }
        }

        Log.d(TAG, "Finished queueing. Generate requersts: ${endGenerateTime - startGenerateTime}. Start requests: ${endRequestsTime - endGenerateTime}.")
    }

    /**
     * Keeps a single reconciliation thread. While one is alive, this call only logs its state. New
     * threads are non-daemon.
     */
    private fun ensureCheckDownloadManagerThreadIsRunning() {
        Log.d(TAG, "Checking status of download queue")

        val status = checkDownloadManagerThread?.state
        if (status == null || status == Thread.State.TERMINATED) {
            checkDownloadManagerThread = kotlin.concurrent.thread(start = true, isDaemon = false, block = { checkDownloadManagerForCompletedDownloads() })
        } else {
            val word = when (status) {
                Thread.State.BLOCKED -> "blocked"
                Thread.State.NEW -> "new"
                Thread.State.RUNNABLE -> "runnable"
                Thread.State.TERMINATED -> "terminated"
                Thread.State.TIMED_WAITING -> "timedwaiting"
                Thread.State.WAITING -> "waiting"
            }

            Log.i(TAG, "Check queue: thread state was $word")
        }
    }

    /**
     * Runs on an unzip pool thread once the batch has no remaining downloads. It stores the
     * manifest of a non-streaming issue, and for a streaming issue moves the "-tempupdate" legacy
     * row onto the plain id. It then sets DOWNLOADED or FAILED, swaps an update's temporary
     * directory into place, and restarts the queue check.
     */
    private fun finaliseIssue(issue: Issue, finalDownloadRecord: DownloadRecord) {

        if (issue.legacyType == Issue.PdfFormat.NON_STREAMING) {
            val localFilePath = finalDownloadRecord.localFilePath
            // The manifest is read from the unpacked directory and stored under the plain issue
            // id, with legacyIssueId 0 when absent.
            val manifestFile = File(localFilePath, "manifest.json")

            if (manifestFile.exists()) {
                val manifestContent = manifestFile.readText()

                val legacyIssue =
                        LegacyPdfIssue(issue.id, issue.legacyIssueId?.toInt() ?: 0, manifestContent, issue.legacyRootDirectory?.path ?: "")

                DatabaseController(this.databaseService).addLegacyIssue(legacyIssue)
            }
        }

        if (issue.legacyType == Issue.PdfFormat.STREAMING) {
            // Only the update row is promoted here: the old row is deleted, the copy is added
            // under the plain id, and the temporary row is deleted.
            DatabaseController(this.databaseService).getLegacyIssue(issue.id + "-tempupdate")?.let {
                val movedLegacyIssue =
                        LegacyPdfIssue(issue.id, it.issueId, it.manifestJsonString, it.issueFolderLocation)

                DatabaseController(this.databaseService).deleteLegacyIssue(issue.id)
                DatabaseController(this.databaseService).addLegacyIssue(movedLegacyIssue)
                DatabaseController(this.databaseService).deleteLegacyIssue(issue.id + "-tempupdate")
            }
        }

        val downloads = DatabaseController(this.databaseService).getFailedDownloadsForBatch(finalDownloadRecord.queueTime)

        // A single failed record fails the issue; for example, a batch of 10 with one FAILED
        // record gives FAILED.
        issue.downloadStatus = if (downloads.isEmpty()) Issue.DownloadStatus.DOWNLOADED else Issue.DownloadStatus.FAILED

        val localFilePath = finalDownloadRecord.localFilePath

        // Update destinations are built as "<issuesPath>-temp/...", so they contain "-temp". For
        // example, "files/issues-temp/legacy/12" replaces "files/issues/legacy/12" after the old
        // directory is deleted.
        if (localFilePath.contains("-temp")) {
            Log.i(TAG, "This is the last download in an issue update")
            val fullOldDirectory = File(issuesDirectory, issue.subPathForIssue(false))
            val fullNewDirectory = File("${issuesDirectory?.path}-temp", issue.subPathForIssue(false))

            if (fullOldDirectory.exists()) {
                Log.i(TAG, "Recursively deleting: $fullOldDirectory")
                fullOldDirectory.deleteRecursively()
            }

            Log.i(TAG, "Moving directory contents now...")
            fullNewDirectory.renameTo(fullOldDirectory)

            Log.i(TAG, "Move finished")
        }

        DatabaseController(this.databaseService).updateIssue(issue)

        broadcastIssueUpdate(issue)

        // Restarting the check lets the next queued batch begin.
        ensureCheckDownloadManagerThreadIsRunning()
    }

    /**
     * Maps a system download ID to its issue through the first record with that ID, or returns
     * null when there is none.
     */
    private fun issueIdForDownloadReference(ref: Long): String? {
        val downloadRecords = DatabaseController(this.databaseService).getDownloadRecordsForDownloadId(ref)

        if (downloadRecords.isNotEmpty()) {
            return downloadRecords[0].contentObjectId
        } else {
            return null
        }
    }

    private fun onActionDownloadComplete(intent: Intent) {
        // A missing extra gives -1; an ID with no record is ignored.
        val refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

        val downloadRecords = DatabaseController(this.databaseService).getDownloadRecordsForDownloadId(refId)
        if (downloadRecords.isEmpty()) {
            return
        }

        val downloadRecord = downloadRecords[0]

        Log.i(TAG, "Action complete for download ${downloadRecord.downloadId}")

        // A record in CANCELLING becomes CANCELLED. Records already CANCELLED, DOWNLOADED or
        // UNZIPPING are skipped, so this receiver and the check thread do not unzip the same file
        // twice. Every other state falls through to the unzip.
        when (downloadRecord.downloadStatus) {
            DownloadRecord.DownloadRecordStatus.CANCELLING -> {
                downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED

                DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)
                return
            }

            DownloadRecord.DownloadRecordStatus.CANCELLED -> {
                Log.i(TAG, "A cancelled download has completed? ID: ${downloadRecord.downloadId}")
                return
            }


            DownloadRecord.DownloadRecordStatus.DOWNLOADED -> {
                Log.e(TAG, "Was about to unzip a completed download [$refId]. Success!")
                return
            }

            DownloadRecord.DownloadRecordStatus.UNZIPPING -> {
                Log.e(TAG, "Was about to unzip an unzipping download [$refId]. Success!")
                return
            }

            else -> {

            }
        }

        unzipDownloadRecord(downloadRecord)
    }

    // ---------------------------------------------------------------- \\

    internal fun queueNonStreamingIssueDownload(issue: Issue, isUpdate: Boolean, issuesPath: String) {
        // A non-streaming issue is one file, so it gets a single QUEUED record with serial 0 and
        // id "<queueTime>-0". For legacyIssueId "12" and a URL ending in "issue.zip", the zip goes
        // to "<cache>/legacy/12.zip" and unpacks into ".../legacy/12", under "<issuesPath>-temp"
        // for updates.
        Log.d(TAG, "Downloading non-streaming issue")

        val subPath = issue.subPathForIssue(true)
        val subPathAlt = issue.subPathForIssue(false)

        val sourceUrl = issue.legacyUrl ?: ""

        val tempPath = "${cacheDirectory?.path}/$subPath"
        val destinationPath = if (isUpdate) "${issuesPath}-temp/$subPathAlt" else "$issuesPath/$subPathAlt"

        val queueTime = System.currentTimeMillis()
        val downloadRecordId = "$queueTime-0"
        val downloadSerial = 0

        val downloadRecord = DownloadRecord(downloadRecordId, queueTime, downloadSerial, null,
                issue.id, sourceUrl, tempPath, destinationPath, DownloadRecord.DownloadRecordStatus.QUEUED)

        DatabaseController(this.databaseService).addDownloadRecord(downloadRecord)

        // legacyRootDirectory always points at the live path, even for updates, because
        // finaliseIssue renames the temporary directory onto it.
        val localRootDirectory = "$issuesPath/$subPathAlt"

        issue.legacyRootDirectory = File(localRootDirectory)
        issue.downloadStatus = if (isUpdate) Issue.DownloadStatus.QUEUED_UPDATE else Issue.DownloadStatus.QUEUED

        DatabaseController(this.databaseService).updateIssue(issue)

        val remainingDownloadCount = DatabaseController(this.databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING))

        // The change is broadcast only when other records are already DOWNLOADING.
        if (remainingDownloadCount.isNotEmpty()) {
            broadcastIssueUpdate(issue)
        }

        ensureCheckDownloadManagerThreadIsRunning()
    }

    internal fun queueStreamingIssueDownload(manifestJson: JSONObject, issue: Issue, isUpdate: Boolean, issuesPath: String, retryFailedOnly: Boolean) {
        // With an empty zip name, the helper returns "legacy/<id>/", so the root is, for example,
        // "<issuesPath>/legacy/12/".
        val localRootDirectory = issuesPath + "/" + issue.subPathForStreamingIssue("", false)
        val staticRoot = localRootDirectory
        issue.legacyRootDirectory = File(staticRoot)

        DatabaseController(this.databaseService).updateIssue(issue)

        // Without a legacy issue ID it returns after saving the root directory, and the issue
        // keeps the PREPARING status set by the closure.
        val legacyIssueId = issue.legacyIssueId
        if (legacyIssueId == null) {
            Log.e(TAG, "No legacy issue ID for this issue." +
                    " Has Zeus been queried?")
            return
        }

        // Updates and failed-only retries store the manifest under a suffixed key, so the row
        // under the plain id is left as it is.
        val legacyIssueKey = if (isUpdate) {
            issue.id + TEMPORARY_ISSUE_UPDATE_ID_SUFFIX
        } else if (retryFailedOnly) {
            issue.id + TEMPORARY_ISSUE_RETRY_ID_SUFFIX
        } else {
            issue.id
        }

        val legacyIssue = LegacyPdfIssue(legacyIssueKey, legacyIssueId.toInt(), manifestJson.toString(), staticRoot)
        DatabaseController(this.databaseService).addLegacyIssue(legacyIssue)

        val queueTime = System.currentTimeMillis()

        val legacyUrl = issue.legacyUrl
        val legacyUrlNN = legacyUrl ?: ""
        val parentDirectory = legacyUrlNN.getParentDirectory()

        val zipMap: MutableMap<Int, String> = mutableMapOf()

        // A retry queues only the zips whose earlier record FAILED. It reuses their serials as
        // manifest indexes, which holds because full queueing sets serial to the zip's index.
        if (retryFailedOnly) {
            val manifestZipArray = legacyIssue.downloadZips

            val failedDownloadRecords = DatabaseController(this.databaseService).getDownloadRecordsForContentObject(issue.id, null)
                    .filter { it.downloadStatus == DownloadRecord.DownloadRecordStatus.FAILED }


            failedDownloadRecords.forEach {
                zipMap[it.downloadSerial] = manifestZipArray[it.downloadSerial]
            }
        } else{
            legacyIssue.downloadZips.forEachIndexed { index, it ->
                zipMap[index] = it
            }
        }

        // One QUEUED record is written per zip, all sharing queueTime as the batch, with id
        // "<queueTime>-<index>".
        for ((index, zippedPage) in zipMap) {
            val subPath = issue.subPathForStreamingIssue(zippedPage, true)
            val subPathAlt = issue.subPathForStreamingIssue(zippedPage, false)

            // For example, a manifest URL ".../issue/manifest.json" and zip "p1.zip" give
            // ".../issue/p1.zip"; a leading "/" on the zip name is not doubled.
            val sourceUrl = "$parentDirectory${if (zippedPage.startsWith("/")) "" else "/"}$zippedPage"

            val downloadRecordId = "$queueTime-${index}"
            val tempPath = "${cacheDirectory?.path}/$subPath"
            // The destination drops the zip's file name, so "p1.zip" and "p2.zip" both unpack into
            // "legacy/12/", while "pages/p1.zip" goes into "legacy/12/pages/".
            val destinationPath = if (isUpdate) "$issuesPath-temp/$subPathAlt" else "$issuesPath/$subPathAlt"

            val message = "Downloading file ${zippedPage.substringAfterLast("/")}"
            Log.v(TAG, message)
            val downloadRecord = DownloadRecord(downloadRecordId, queueTime, index, null,
                    issue.id, sourceUrl, tempPath, destinationPath, DownloadRecord.DownloadRecordStatus.QUEUED)

            DatabaseController(this.databaseService).addDownloadRecord(downloadRecord)
        }

        val issueInDatabaseAfterQueueing = DatabaseController(this.databaseService).getIssue(issue.id)
        // The issue moves to QUEUED only if it is still PREPARING. Otherwise it was cancelled
        // during manifest fetch or queueing, and the records just added stay QUEUED until
        // downloadNextIssueInQueueTask sees the cancelled issue and cancels them.
        if (issueInDatabaseAfterQueueing?.downloadStatus in listOf(Issue.DownloadStatus.PREPARING_UPDATE, Issue.DownloadStatus.PREPARING)) {
            issue.downloadStatus = if (isUpdate) Issue.DownloadStatus.QUEUED_UPDATE else Issue.DownloadStatus.QUEUED

            DatabaseController(this.databaseService).updateIssue(issue)

            val remainingDownloadCount = DatabaseController(this.databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING))

            if (remainingDownloadCount.isNotEmpty()) {
                broadcastIssueUpdate(issue)
            }
        } else {
            Log.w(TAG, "Issue cancelled during preparation stage")
        }

        ensureCheckDownloadManagerThreadIsRunning()
    }

    // ---------------------------------------------------------------- \\

    private fun restartUnzipping() {
        // Recovery runs at construction for records still marked UNZIPPING. Each one is set back
        // to DOWNLOADED in memory so the UNZIPPING guard in unzipDownloadRecord lets it through,
        // and only the first record per download ID is handled.
        kotlin.concurrent.thread(block = {
            val unzippingDownloadIds =
                    DatabaseController(this.databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.UNZIPPING))

            for (id in unzippingDownloadIds) {
                val downloadRecord = DatabaseController(this.databaseService).getDownloadRecordsForDownloadId(id.toLong()).firstOrNull() ?: continue

                Log.w(TAG, "Restarting the unzipping of #${downloadRecord.downloadSerial}")
                downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                unzipDownloadRecord(downloadRecord)
            }
        })
    }

    /**
     * The timer is created once; it runs immediately and then every 3 seconds until destroy
     * cancels it.
     */
    private fun setUpDownloadStatusThread() {
        if (this.checkDownloadStatusThread != null) {
            return
        }

        val task = object : TimerTask() {
            override fun run() {
                checkActiveDownloads()
            }
        }

        val timer = Timer()

        timer.schedule(task,0L, 3_000L)

        this.checkDownloadStatusThread = timer


    }

    private fun setupDirectories() {
        // Raw zips go under the app's external Downloads directory and unpacked issues under
        // internal filesDir. An empty .nomedia file is written into each so media scanners skip
        // them.
        this.cacheDirectory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), cachePath)
        cacheDirectory?.mkdirs()
        cacheDirectory?.let {
            val nomediaFile = File("${it.path}/.nomedia")
            nomediaFile.writeBytes(byteArrayOf())
        }

        this.issuesDirectory = File(context.filesDir, ISSUES_DIRECTORY_NAME)
        issuesDirectory?.mkdirs()

        if (issuesDirectory?.exists() == false) {
            Log.e(TAG, "Issues directory is empty")
        }

        issuesDirectory?.let {
            val nomediaFile = File("${it.path}/.nomedia")
            nomediaFile.writeBytes(byteArrayOf())
        }
    }

    private fun startDownloadNextIssueInQueueTask() {
        // Each call starts a new, untracked thread.
        kotlin.concurrent.thread { downloadNextIssueInQueueTask() }
    }

    /**
     * Builds "legacy/<legacyIssueId or 0>", adding the URL's last dot-separated part as an
     * extension on request. For example, a URL ending "issue.zip" with id "12" gives
     * "legacy/12.zip" or "legacy/12".
     */
    private fun Issue.subPathForIssue(useFileEnding: Boolean): String {
        val urlIssueId = this.legacyIssueId ?: "0"

        val urlExtension = this.legacyUrl?.split(".") ?: listOf()
        return "legacy/$urlIssueId${if (useFileEnding) ".${urlExtension[urlExtension.size - 1]}" else ""}"
    }

    /**
     * With useFileEnding the zip path is kept whole. Without it, the last "/" segment is cut off
     * to leave its directory. For example, id "12" and "pages/p1.zip" give
     * "legacy/12/pages/p1.zip" or "legacy/12/pages/".
     */
    private fun Issue.subPathForStreamingIssue(zipName: String, useFileEnding: Boolean): String {
        val urlIssueId = this.legacyIssueId ?: "0"

        val path = if (!zipName.startsWith("/")) "/$zipName" else zipName

        val returnPath = if (useFileEnding) {
            "legacy/$urlIssueId$path"
        } else {
            val extensionLength = path.split("/").last().length
            val split = path.substring(0, path.length - extensionLength)

            "legacy/$urlIssueId$split"
        }

        return returnPath
    }

    /**
     * Works in two phases. On the caller's thread it validates the record and issue and persists
     * UNZIPPING. Then a pool task extracts the zip, records the outcome, and either finalises the
     * issue or broadcasts progress.
     */
    private fun unzipDownloadRecord(downloadRecord: DownloadRecord) {
        Log.d(TAG, "Unzipping download ID ${downloadRecord.downloadId}")

        // This guard checks the passed object, which is why restartUnzipping resets its records to
        // DOWNLOADED first.
        if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.UNZIPPING) {
            return
        }

        // Records without a download ID, or whose issue cannot be found, are skipped without any
        // status change.
        val refId = downloadRecord.downloadId ?: return
        val issueId = issueIdForDownloadReference(refId) ?: return

        val issue = DatabaseController(this.databaseService).getIssue(issueId) ?: return

        if (issue.downloadStatus in listOf(Issue.DownloadStatus.CANCELLED, Issue.DownloadStatus.CANCELLING)) {
            Log.d(TAG, "Cancelling unzip of #${downloadRecord.downloadSerial}")
            return
        }

        // Only non-streaming issues get an issue-level UNZIPPING state, because their single file
        // finishes the whole download.
        if (issue.legacyType == Issue.PdfFormat.NON_STREAMING) {
            when (issue.downloadStatus) {
                Issue.DownloadStatus.DOWNLOADING_UPDATE -> issue.downloadStatus =
                        Issue.DownloadStatus.UNZIPPING_UPDATE
                Issue.DownloadStatus.DOWNLOADING -> issue.downloadStatus = Issue.DownloadStatus.UNZIPPING
                else -> Log.i(TAG, "Was going to update status to UNZIPPING, but issue is currently ${issue.downloadStatus}")
            }

            DatabaseController(this.databaseService).updateIssue(issue)
            broadcastIssueUpdate(issue)
        }

        // The persisted UNZIPPING makes onActionDownloadComplete skip this record, and lets
        // restartUnzipping find it if a new manager is constructed before extraction ends.
        downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.UNZIPPING
        DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)

        unzipThreadPool.execute {
            try {
                val issueBeforeUnzip = DatabaseController(this.databaseService).getIssue(downloadRecord.contentObjectId) ?: return@execute
                if (issueBeforeUnzip.downloadStatus == Issue.DownloadStatus.CANCELLED) {
                    Log.w(TAG, "Was going to unzip a page for a cancelled issue")
                    return@execute
                }

                val unpackParent = File(downloadRecord.localFilePath)

                val file = File(downloadRecord.tempPath)
                // Unpacks the zip at tempPath into the record's localFilePath.
                val success = ZipUtilities.unzip(file, unpackParent)

                Thread.sleep(100)

                if (success) {
                    if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLING ||
                            downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLED) {
                        if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLING) {
                            downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
                            DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)
                        }

                        return@execute
                    } else {
                        // A successful unzip sets DOWNLOADED and a failed one sets FAILED; a
                        // FAILED record later makes finaliseIssue mark the whole issue FAILED.
                        downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                        DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)
                    }
                } else {
                    downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.FAILED
                    DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)
                }

                // The issue is read again after extraction. If it is cancelled or cancelling, the
                // zip is deleted and neither progress nor finalisation happens.
                val issueAfterUnzip = DatabaseController(this.databaseService).getIssue(downloadRecord.contentObjectId) ?: return@execute

                when (issueAfterUnzip.downloadStatus) {
                    Issue.DownloadStatus.CANCELLED -> {
                        Log.w(TAG, "Finished unzipping a page for a cancelled issue. Deleting files now")
                        val file = File(downloadRecord.tempPath)
                        if (file.exists()) {
                            file.delete()
                        }

                        return@execute
                    }

                    Issue.DownloadStatus.CANCELLING -> {
                        Log.w(TAG, "Finished unzipping a page for an issue that's being cancelled. Deleting files now")
                        val file = File(downloadRecord.tempPath)
                        if (file.exists()) {
                            file.delete()
                        }

                        return@execute
                    }

                    else -> null
                }

                // When getRemainingDownloadsForBatch is empty, the issue is finalised. Otherwise
                // progress is broadcast: for example, a batch of 10 with 3 remaining sends total
                // 10 and remaining 3.
                val remainingDownloads = DatabaseController(this.databaseService).getRemainingDownloadsForBatch(downloadRecord.queueTime).size

                if (remainingDownloads == 0) {
                    finaliseIssue(issueAfterUnzip, downloadRecord)
                } else {
                    val totalDownloads = DatabaseController(this.databaseService).getDownloadsForBatch(downloadRecord.queueTime).size
                    broadcastIssueDownloadProgressed(issue, totalDownloads, remainingDownloads)
                }

                Thread.sleep(100)

                // The zip is deleted only after a successful unzip; after a failure it stays at
                // tempPath.
                if (success) {
                    val downloadFile = File(downloadRecord.tempPath)
                    if (downloadFile.exists()) {
                        downloadFile.delete()
                    }
                }


            } catch (e: InterruptedException) {
                // shutdownNow in destroy interrupts pool threads, which can surface here from the
                // sleeps. The record is set back to DOWNLOADED instead of staying UNZIPPING.
                Log.e(TAG, "Thread interrupted while unzipping ${downloadRecord.tempPath}")

                downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                DatabaseController(this.databaseService).updateDownloadRecord(downloadRecord)
            }
        }
    }

    // ---------------------------------------------------------------- \\

    fun cancelDownload(issue: Issue, isUpdate: Boolean, checkQueueAfterwards: Boolean) {
        // Runs on a new thread. It broadcasts the cancel, sets CANCELLING, removes every record's
        // system download and marks the record CANCELLED, then drops an update's temporary legacy
        // row. After a 100 ms pause it sets UPDATE_NEEDED for updates, whose files went to the
        // -temp directory, or CANCELLED otherwise.
        kotlin.concurrent.thread {

            broadcastActiveDownloadCancelled(issue.id)
            lastNonStreamingProgress = null

            Log.d(TAG, "Cancelling all downloads for item ${issue.id}")
            issue.downloadStatus = Issue.DownloadStatus.CANCELLING
            DatabaseController(this.databaseService).updateIssue(issue)
            broadcastIssueUpdate(issue)

            // Takes every record for the issue, across all batches and statuses, so finished
            // records are marked CANCELLED too.
            val someDownloads = DatabaseController(this.databaseService).getDownloadRecordsForContentObject(issue.id, null).reversed()
            for (download in someDownloads) {
                val downloadId = download.downloadId
                if (downloadId != null) {
                    if (downloadId != 0L) {
                        // remove returns how many downloads it removed, so 1 is expected for one
                        // ID. Records with no ID, or with ID 0, skip the removal but are still
                        // marked CANCELLED.
                        val removed = manager?.remove(downloadId)
                        if (removed != 1) {
                            Log.w(TAG, "- Failed to remove $downloadId")

                        } else {
                            Log.d(TAG, "- Removed active download $downloadId")
                        }
                    }
                }

                download.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
                DatabaseController(this.databaseService).updateDownloadRecord(download)
            }

            if (isUpdate) {
                Log.v(TAG, "Deleting temp legacy issue from database")
                if (DatabaseController(this.databaseService).getLegacyIssue("${issue.id}-tempupdate") != null) {
                    DatabaseController(this.databaseService).deleteLegacyIssue("${issue.id}-tempupdate")
                }
            }

            Thread.sleep(100)

            issue.downloadStatus = if (isUpdate) Issue.DownloadStatus.UPDATE_NEEDED else Issue.DownloadStatus.CANCELLED
            DatabaseController(this.databaseService).updateIssue(issue)
            broadcastIssueUpdate(issue)

            // The queue check restarts only on request; cancelAllDownloads passes false.
            if (checkQueueAfterwards) {
                ensureCheckDownloadManagerThreadIsRunning()
            }
        }
    }

    /**
     * The receiver was registered on the constructor's context, so that same context should be
     * passed here. The check thread and the per-call threads are not stopped.
     */
    fun destroy(context: Context) {
        Log.e(TAG, "Destroying")
        context.unregisterReceiver(this.downloadBroadcastReceiver)
        unzipThreadPool.shutdownNow()
        checkDownloadStatusThread?.cancel()
        nonStreamingProgressUpdateTimer?.cancel()
    }

    /**
     * Sums byte counts over this issue's DOWNLOADING records and returns (remaining, total). For
     * example, 20,000,000 of 50,000,000 bytes gives (30,000,000, 50,000,000). Any record that is
     * not DOWNLOADING, or a download no longer pending, running or paused, cancels the shared
     * progress timer.
     */
    fun getProgressOfNonStreamingIssue(issueId: String): Pair<Int, Int> {
        var downloaded = 0
        var total = 0

        for (download in DatabaseController(this.databaseService).getDownloadRecordsForContentObject(issueId, null)) {
            if (download.downloadStatus != DownloadRecord.DownloadRecordStatus.DOWNLOADING) {
                nonStreamingProgressUpdateTimer?.cancel()
                continue
            }

            val downloadId = download.downloadId ?: continue

            val query = DownloadManager.Query()
            query.setFilterById(downloadId)

            manager?.query(query)?.use {
                if (!it.moveToFirst()) return@use
                val status = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))

                if (status != DownloadManager.STATUS_RUNNING && status != DownloadManager.STATUS_PAUSED && status != DownloadManager.STATUS_PENDING) {
                    Log.i(TAG, "Cancelling download progress timer")
                    nonStreamingProgressUpdateTimer?.cancel()
                }

                val bytesDownloaded = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val sizeTotal = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                // getColumnIndex returns -1 for a missing column, so such rows add nothing.
                if (bytesDownloaded >= 0 && sizeTotal >= 0) {
                    downloaded += it.getInt(bytesDownloaded)
                    total += it.getInt(sizeTotal)
                }
            }
        }

        return Pair(total - downloaded, total)
    }

    /**
     * This is the public entry point. The space check runs on the caller's thread with warnings
     * enabled, and below 200 MB nothing is queued. The remaining work runs on a non-daemon thread
     * through the queueing closure.
     */
    fun queueIssueDownload(activity: Activity, issueId: String, isUpdate: Boolean, retryFailedOnly: Boolean = false) {
        Log.i(TAG, "Downloading or queueing issue $issueId (update: $isUpdate, failed only: $retryFailedOnly)")

        if (!checkAvailableSpace(activity, false)) {
            return
        }



        kotlin.concurrent.thread(start = true, isDaemon = false, block = IssueDownloadManagerQueueIssueDownloadClosure(this, issueId, isUpdate, retryFailedOnly))
    }
}

/** Returns this path without its last "/"-separated component. */
fun String.getParentDirectory(): String {
    // For example, "a/b/manifest.json" has a last component of 13 characters in 17, so it keeps 17
    // - 13 - 1 = 3 characters, "a/b". A string without "/" gives an end index of -1, which
    // substring rejects with an exception.
    val lastPathComponent = split("/").last()
    return substring(0, length - lastPathComponent.length - 1)
}
