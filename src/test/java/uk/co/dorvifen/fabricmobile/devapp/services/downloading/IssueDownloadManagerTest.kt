/*
 * Runs IssueDownloadManager against Robolectric's DownloadManager shadow and a local BackendServer
 * that serves a zip issue and a streaming issue. The manager queues requests with the system
 * download service, and hostDownloads does the fetching. It copies each request's URL into its
 * destination, sets the request's status and broadcasts ACTION_DOWNLOAD_COMPLETE. Progress is
 * observed through each issue's download status in the database and through the local broadcasts
 * collected in setUp. waitFor keeps the main looper running so the manager's posted work proceeds.
 * Free space is set through ShadowStatFs, and the manager is destroyed after each test.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.downloading

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowStatFs
import standin.backend.BackendServer
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class IssueDownloadManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())
    /**
     * The shadow keeps every enqueued request, readable by id through getRequest.
     */
    private val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
    private lateinit var activity: Activity
    private lateinit var manager: IssueDownloadManager
    /**
     * This is the next request id hostDownloads expects. setUp has already used id 0, so the
     * manager's first request is 1.
     */
    private var nextRequestId = 1L
    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        BackendServer.start()
        db.initialise(context)
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 1 shl 19, 1 shl 19) // 2 GB free
        // Android's DownloadManager numbers downloads from 1 (the code takes 0 for "none"); Robolectric's from 0
        context.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(BackendServer.BASE_URL)))
        // Records every issue-related local broadcast for the tests to inspect later.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { synchronized(broadcasts) { broadcasts.add(intent) } }
        }
        val filter = IntentFilter()
        listOf("issueDownloadProgressed", "issueModified", "lowSpaceWarning", "lowSpaceError").forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        // Downloads are queued from an activity, so a fully set-up one is created for the calls.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The manager is built last, once the database, space figures and receiver are in place.
        manager = IssueDownloadManager(context)
    }

    @After
    fun tearDown() {
        // Ends the manager after each test; unzipCutShort also calls it mid-test to end the first
        // manager.
        manager.destroy(context)
    }

    private fun addIssue(id: String, legacyId: String, streaming: Boolean, status: Issue.DownloadStatus = Issue.DownloadStatus.NOT_DOWNLOADED) {
        // Every test issue shares one publish date and points at the same sample issue, either as
        // a zip or as a streaming manifest.
        val issue = Issue(id, 1_796_083_200L)
        issue.legacyIssueId = legacyId
        issue.legacyType = if (streaming) Issue.PdfFormat.STREAMING else Issue.PdfFormat.NON_STREAMING
        // A streaming issue starts from a manifest listing its packages, while a non-streaming
        // issue is one zip.
        issue.legacyUrl = BackendServer.BASE_URL + if (streaming) "/issues/sample-issue-1/stream/manifest.json" else "/issues/sample-issue-1.zip"
        issue.downloadStatus = status
        db.addIssue(issue)
    }

    private fun status(id: String) = db.getIssue(id)?.downloadStatus

    /**
     * Polls for up to 30 seconds, idling the main looper each round so the manager's posted
     * callbacks and broadcasts run. Once the condition holds it idles once more to flush what is
     * left.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The host's part of DownloadManager: fetch each new request into its destination, then announce it. */
    private fun hostDownloads(failingPath: String? = null): List<String> {
        val fetched = mutableListOf<String>()
        while (true) {
            // Stops at the first id with no request and returns the URL paths fetched, in request
            // order.
            val request = downloads.getRequest(nextRequestId) ?: return fetched
            val shadowRequest = shadowOf(request)
            // A request whose path ends with failingPath is marked failed and gets no file.
            if (failingPath != null && shadowRequest.uri.path!!.endsWith(failingPath)) {
                shadowRequest.status = DownloadManager.STATUS_FAILED
            } else {
                val destination = File(shadowRequest.destination.path!!)
                // Copies the served body into the destination path the manager chose for the
                // request.
                URL(shadowRequest.uri.toString()).openStream().use { input -> destination.outputStream().use { input.copyTo(it) } }
                shadowRequest.status = DownloadManager.STATUS_SUCCESSFUL
            }
            // This completion broadcast is sent for failed requests too; it is the manager's cue
            // to read the request's status.
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextRequestId))
            nextRequestId++
            fetched.add(shadowRequest.uri.path!!)
        }
    }

    private fun download(id: String, isUpdate: Boolean = false, retryFailedOnly: Boolean = false, failingPath: String? = null): List<String> {
        // An update reports DOWNLOADING_UPDATE instead of DOWNLOADING while in progress.
        val downloading = if (isUpdate) Issue.DownloadStatus.DOWNLOADING_UPDATE else Issue.DownloadStatus.DOWNLOADING
        manager.queueIssueDownload(activity, id, isUpdate, retryFailedOnly)
        // Hosting starts only after the issue shows as downloading. A request not yet enqueued
        // would end hostDownloads early and go unfetched.
        waitFor("$id downloading") { status(id) == downloading }
        val fetched = hostDownloads(failingPath)
        // Either terminal state ends the wait, and the caller checks which one was reached.
        waitFor("$id finished") { status(id) in listOf(Issue.DownloadStatus.DOWNLOADED, Issue.DownloadStatus.FAILED) }
        return fetched
    }

    /** Queues the zip issue 1003 and returns the request that the manager hands the host for it. */
    private fun queuedZipRequest(): ShadowDownloadManager.ShadowRequest {
        addIssue("1003", "5003", streaming = false)
        manager.queueIssueDownload(activity, "1003", false)
        waitFor("downloading") { status("1003") == Issue.DownloadStatus.DOWNLOADING }
        // Reads the request at nextRequestId without advancing it, so a later hostDownloads still
        // finds and completes it.
        return shadowOf(downloads.getRequest(nextRequestId))
    }

    /**
     * Legacy issues unpack into a folder named by legacy id, not by issue id.
     */
    private fun issueFolder(legacyId: String) = File(context.filesDir, "issues/legacy/$legacyId")

    /**
     * Returns the relative paths of every file below dir, for comparing two folder trees.
     */
    private fun filesIn(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.toSet()

    @Test
    fun zipIssueIsDownloadedUnzippedAndStored() {
        addIssue("1003", "5003", streaming = false)

        // A zip issue needs exactly one request, for the archive.
        assertEquals(listOf("/issues/sample-issue-1.zip"), download("1003"))

        assertEquals(Issue.DownloadStatus.DOWNLOADED, status("1003"))
        val folder = issueFolder("5003")
        assertTrue(File(folder, "manifest.json").isFile)
        // The unpacked folder holds exactly the files of the sample issue kept under stubs/data.
        assertEquals(filesIn(File("stubs/data/issues/sample-issue-1")), filesIn(folder))
        assertEquals(folder.path, db.getIssue("1003")!!.legacyRootDirectory!!.path)
        // The legacy issue record is looked up by issue id but stores legacy id 5003 and the
        // manifest text.
        val legacy = db.getLegacyIssue("1003")!!
        assertEquals(5003, legacy.issueId)
        assertEquals(File(folder, "manifest.json").readText(), legacy.manifestJsonString)
        // Every download record for the issue ends DOWNLOADED.
        assertTrue(db.getDownloadRecordsForContentObject("1003", null).all { it.downloadStatus == DownloadRecord.DownloadRecordStatus.DOWNLOADED })
        assertTrue(broadcasts.any { it.action == "issueModified" && it.getStringExtra("issueId") == "1003" })
    }

    @Test
    fun streamingIssueUnpacksEveryPackageAndReportsProgress() {
        addIssue("1004", "5004", streaming = true)

        val zips = download("1004")

        assertEquals(Issue.DownloadStatus.DOWNLOADED, status("1004"))
        val legacy = db.getLegacyIssue("1004")!!
        // One request is made per package named in the stored manifest, no more and no fewer.
        assertEquals(legacy.downloadZips.map { "/issues/sample-issue-1/stream/$it" }.sorted(), zips.sorted())
        val folder = issueFolder("5004")
        // Each of five pages gets a PDF and a thumbnail, and page objects are unpacked too.
        assertTrue((1..5).flatMap { listOf("pages/page$it.pdf", "thumbs/page$it.png") }.all { File(folder, it).isFile })
        assertTrue(File(folder, "objects/page1.json").isFile)
        val progress = synchronized(broadcasts) { broadcasts.filter { it.action == "issueDownloadProgressed" } }
        assertTrue(progress.isNotEmpty())
        // Every progress broadcast reports the package total and a remaining count between 1 and
        // total − 1, never all or none.
        assertTrue(progress.all { it.getIntExtra("total", 0) == zips.size && it.getIntExtra("remaining", 0) in 1 until zips.size })
    }

    @Test
    fun tooLittleSpaceWarnsThenRefuses() {
        addIssue("1003", "5003", streaming = false)
        addIssue("1001", "5001", streaming = false)

        // With ShadowStatFs's 4096-byte blocks, 75,000 free blocks are 307,200,000 bytes.
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 75_000, 75_000) // about 290 MB
        download("1003")
        assertEquals(Issue.DownloadStatus.DOWNLOADED, status("1003"))

        // 25,000 blocks × 4096 bytes = 102,400,000 bytes, about 97.7 MiB, which is shown as "98
        // MB" below.
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 25_000, 25_000) // about 98 MB
        manager.queueIssueDownload(activity, "1001", false)
        // There is no waiting loop here: the refusal is expected to be decided at once, so one
        // idle flushes its broadcasts.
        shadowOf(Looper.getMainLooper()).idle()

        val actions = synchronized(broadcasts) { broadcasts.map { it.action } }
        // Across the two queues there is exactly one warning and one error.
        assertEquals(1, actions.count { it == "lowSpaceWarning" })
        assertEquals(1, actions.count { it == "lowSpaceError" })
        assertEquals("98 MB", broadcasts.last { it.action == "lowSpaceError" }.getStringExtra("spaceRemainingString"))
        // The refused issue stays NOT_DOWNLOADED, and no download records are written for it.
        assertEquals(Issue.DownloadStatus.NOT_DOWNLOADED, status("1001"))
        assertTrue(db.getDownloadRecordsForContentObject("1001", null).isEmpty())
    }

    @Test
    fun cancelStopsTheDownload() {
        addIssue("1003", "5003", streaming = false)
        manager.queueIssueDownload(activity, "1003", false)
        waitFor("downloading") { status("1003") == Issue.DownloadStatus.DOWNLOADING }

        // The download is cancelled while its request is still queued with the system service.
        manager.cancelDownload(db.getIssue("1003")!!, isUpdate = false, checkQueueAfterwards = true)
        waitFor("cancelled") { status("1003") == Issue.DownloadStatus.CANCELLED }

        // Cancelling removes the system request, so nothing is left at its id.
        assertNull(downloads.getRequest(nextRequestId))
        val records = db.getDownloadRecordsForContentObject("1003", null)
        // The single download record is kept and marked CANCELLED, and no issue folder remains.
        assertEquals(1, records.size)
        assertTrue(records.all { it.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLED })
        assertFalse(issueFolder("5003").exists())
    }

    @Test
    fun updateSwapsInTheNewFilesAndLeavesOtherIssues() {
        addIssue("1003", "5003", streaming = false)
        addIssue("1001", "5001", streaming = false)
        download("1003")
        download("1001")
        // A file that exists only in the old folder shows whether the update replaces the folder
        // or merges into it.
        val stale = File(issueFolder("5003"), "stale.txt").apply { writeText("old") }

        download("1003", isUpdate = true)

        assertEquals(Issue.DownloadStatus.DOWNLOADED, status("1003"))
        // The stale file is gone, so the update swaps in a fresh folder. The other issue's folder
        // is untouched, and the temporary folder for 5003 is removed.
        assertFalse(stale.exists())
        assertTrue(File(issueFolder("5003"), "manifest.json").isFile)
        assertTrue(File(issueFolder("5001"), "manifest.json").isFile)
        assertFalse(File(context.filesDir, "issues-temp/legacy/5003").exists())
    }

    @Test
    fun unzipCutShortIsRestartedByTheNextManager() {
        val request = queuedZipRequest()
        // The archive reaches its destination, but no completion broadcast is sent.
        URL(request.uri.toString()).openStream().use { input -> File(request.destination.path!!).outputStream().use { input.copyTo(it) } }
        // the process ends while the archive is being unpacked
        manager.destroy(context)
        val record = db.getDownloadRecordsForContentObject("1003", null).single()
        // Forces the record into UNZIPPING, the state it would hold had the process ended
        // mid-unzip.
        record.downloadStatus = DownloadRecord.DownloadRecordStatus.UNZIPPING
        db.updateDownloadRecord(record)
        assertEquals(DownloadRecord.DownloadRecordStatus.UNZIPPING, db.getDownloadRecord(record.id)!!.downloadStatus)

        // A new manager picks up the UNZIPPING record and finishes the issue from the archive
        // already on disk.
        manager = IssueDownloadManager(context)
        waitFor("restarted unzip") { status("1003") == Issue.DownloadStatus.DOWNLOADED }

        assertTrue(File(issueFolder("5003"), "manifest.json").isFile)
    }

    @Test
    fun retryFetchesOnlyTheFailedPackages() {
        addIssue("1004", "5004", streaming = true)
        // Six packages are requested. With thumbs.zip failing, the issue ends FAILED with exactly
        // one failed record.
        assertEquals(6, download("1004", failingPath = "/thumbs.zip").size)
        assertEquals(Issue.DownloadStatus.FAILED, status("1004"))
        assertEquals(1, db.getDownloadRecordsForContentObject("1004", listOf("failed")).size)

        // The retry requests only the failed package, and the issue then completes.
        assertEquals(listOf("/issues/sample-issue-1/stream/thumbs.zip"), download("1004", retryFailedOnly = true))

        assertEquals(Issue.DownloadStatus.DOWNLOADED, status("1004"))
        assertTrue(db.getDownloadRecordsForContentObject("1004", null).all { it.downloadStatus == DownloadRecord.DownloadRecordStatus.DOWNLOADED })
    }

    /** Android's download cursor gives the size columns through getInt as well; Robolectric's gives 0 there. */
    @Implements(DownloadManager::class)
    class HostDownloadManager : ShadowDownloadManager() {
        /**
         * getInt on a size column returns the long value whenever the shadow gives 0 there, so
         * code reading sizes through getInt sees real byte counts.
         */
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor =
            object : CursorWrapper(super.query(query)) { override fun getInt(column: Int) = maxOf(super.getInt(column), getLong(column).toInt()) }
    }

    @Test
    @Config(shadows = [HostDownloadManager::class])
    fun zipProgressShowsOnceAPendingDownloadRuns() {
        val request = queuedZipRequest()
        request.status = DownloadManager.STATUS_PENDING
        Thread.sleep(2500) // the progress timer (every 2 s) finds the download pending
        request.status = DownloadManager.STATUS_RUNNING
        // After the pending phase, 400 of 1000 bytes arrive, so remaining is 1000 − 400 = 600.
        request.totalSize = 1000; request.bytesSoFar = 400

        waitFor("progress") { synchronized(broadcasts) { broadcasts.any { it.action == "issueDownloadProgressed" } } }
        val progress = synchronized(broadcasts) { broadcasts.first { it.action == "issueDownloadProgressed" } }
        // The first progress broadcast describes the running download, so none was sent while it
        // was pending.
        assertEquals(listOf(1000, 600), listOf(progress.getIntExtra("total", 0), progress.getIntExtra("remaining", 0)))
        // The request still sits at nextRequestId, so hostDownloads fetches and completes it.
        hostDownloads()
        waitFor("finished") { status("1003") == Issue.DownloadStatus.DOWNLOADED }
    }

    @Test
    fun anIssueOfAFormatThatCannotBeDownloadedEndsFailed() {
        // A PDF_ONLY issue is stored with no legacy id or URL, and queueing it must still end in
        // FAILED.
        db.addIssue(Issue("1002", 1_796_083_200L).apply { legacyType = Issue.PdfFormat.PDF_ONLY })
        manager.queueIssueDownload(activity, "1002", false)
        waitFor("failed") { status("1002") == Issue.DownloadStatus.FAILED }
        // The wait holds until exactly two issueModified broadcasts name this issue.
        waitFor("both updates") { synchronized(broadcasts) { broadcasts.count { it.action == "issueModified" && it.getStringExtra("issueId") == "1002" } == 2 } }
    }

    @Test
    fun aDownloadThatIsNotAZipFails() {
        val request = queuedZipRequest()
        // The destination holds an HTML page instead of an archive, yet the request is reported
        // successful.
        File(request.destination.path!!).writeText("<html>Service unavailable</html>")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextRequestId))
        waitFor("finished") { status("1003") in listOf(Issue.DownloadStatus.DOWNLOADED, Issue.DownloadStatus.FAILED) }
        // The unpack step rejects the file, and the issue ends FAILED rather than DOWNLOADED.
        assertEquals(Issue.DownloadStatus.FAILED, status("1003"))
    }
}
