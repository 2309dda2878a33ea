/*
 * Runs StorefrontActivity under Robolectric against the servers that StartTest starts once for the
 * class and stops afterwards. Before each test the feed is stored into a Realm-backed
 * DatabaseController, so issues 1001 to 1005 exist; setIssue then changes an issue's ownership and
 * download state before the activity is built. Tests find buttons by their shown text, start
 * downloads or archive issues through local broadcasts, and poll the database with waitFor until a
 * status changes. When a download must complete, hostDownloads does DownloadManager's work: it
 * copies each request's URL to its destination and broadcasts completion.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrefen.imcreader.renderer.RendererActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.BackendServer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.StartTest
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.LinkDispatcherActivity
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.idle
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.readFeed
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.storeFeed
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.views
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.waitFor
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontLibraryTabFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeSubscribeFragment

@RunWith(RobolectricTestRunner::class)
class StorefrontActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun startServers() = StartTest.startServers()

        @JvmStatic @AfterClass fun stopServers() = StartTest.stopServers()
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun storeFeed() = storeFeed(db)

    private fun storefront() = Robolectric.buildActivity(StorefrontActivity::class.java).setup().get()

    /**
     * Collects every Button in the window's view tree that is currently shown, so buttons on
     * hidden tabs or in invisible states are ignored.
     */
    private fun shownButtons(activity: StorefrontActivity) = views(activity.window.decorView)
        .filterIsInstance<Button>().filter { it.isShown }

    /**
     * Loads the stored issue, which must exist, applies the change and writes it back through
     * updateIssue.
     */
    private fun setIssue(id: String, change: (Issue) -> Unit) {
        val issue = db.getIssue(id)!!
        change(issue)
        db.updateIssue(issue)
    }

    @Test
    fun tabsComeFromTheFeedAndSwitchingShowsThatTabsFragment() {
        val activity = storefront()
        val tabs = activity.findViewById<TabLayout>(R.id.storefront_tab_layout)
        // The tab titles, in order, come from the stored feed.
        assertEquals(listOf("Library", "Subscribe", "More"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = activity.findViewById<CustomViewPager>(R.id.storefront_view_pager)
        assertTrue(activity.supportFragmentManager.fragments.any { it is StorefrontLibraryTabFragment && it.isVisible })

        // After the looper is idled, selecting tab 1 moves the pager and resumes the subscribe
        // fragment.
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(1, pager.currentItem)
        assertTrue(activity.supportFragmentManager.fragments.any { it is StorefrontNativeSubscribeFragment && it.isResumed })
    }

    @Test
    @Config(qualifiers = "w1200dp-h2400dp")
    fun libraryButtonsFollowEachIssuesStateAndDownloadQueuesTheIssue() {
        // Downloaded should show Open and failed update should show Retry, both asserted below.
        // The not-downloaded issue shows Download or Free and is clicked.
        setIssue("1001") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.NOT_DOWNLOADED }
        setIssue("1002") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.DOWNLOADED }
        setIssue("1003") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.FAILED_UPDATE }
        val activity = storefront()
        idle()
        val texts = shownButtons(activity).map { it.text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Open", "Retry")))

        // Captured before the click: the issues that are still not downloaded. Any of them
        // reaching queued, preparing or downloading passes, so the test does not depend on which
        // button comes first.
        val waiting = (1001..1005).map { "$it" }.filter { db.getIssue(it)!!.downloadStatus == Issue.DownloadStatus.NOT_DOWNLOADED }
        shownButtons(activity).first { it.text.toString() in listOf("Download", "Free") }.performClick()
        waitFor("a download queued") { waiting.any { db.getIssue(it)!!.downloadStatus in listOf(Issue.DownloadStatus.QUEUED,
            Issue.DownloadStatus.PREPARING, Issue.DownloadStatus.DOWNLOADING) } }
    }

    @Test
    fun archiveRemovesTheIssuesFilesAndMarksItRemoved() {
        // Holds the issue's downloaded files. Archiving must delete the folder as a whole.
        val folder = File(context.filesDir, "issues/legacy/archived").apply { mkdirs() }
        File(folder, "page1.pdf").writeText("pdf")
        setIssue("1002") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.DOWNLOADED; it.legacyRootDirectory = folder }
        storefront()

        // The storefront handles this local broadcast by deleting the issue's folder and marking
        // 1002 REMOVED.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("issueHasBeenArchived").putExtra("issueId", "1002"))
        waitFor("the files deleted") { !folder.exists() }
        assertEquals(Issue.DownloadStatus.REMOVED, db.getIssue("1002")!!.downloadStatus)
    }

    @Test
    @Config(qualifiers = "w1200dp-h2400dp")
    fun libraryShowsTheStoresPricesOnceTheyArrive() {
        val activity = storefront()
        // Store prices arrive asynchronously, so the test waits for any shown button text that
        // contains a pound sign.
        waitFor("a price on the library") { shownButtons(activity).any { it.text.contains("£") } }
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val activity = storefront()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Drawer items are passed straight to the listener rather than tapped.
        activity.onNavigationItemSelected(menu.findItem(R.id.drawer_downloaded_issues))
        assertEquals(DownloadedIssuesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.onNavigationItemSelected(menu.findItem(R.id.drawer_terms))
        val terms = shadowOf(activity).nextStartedActivity
        // Terms starts a screen whose url extra is the terms URL string, and the storefront itself
        // stays open.
        assertEquals(activity.getString(R.string.terms_and_conditions_url), terms.getStringExtra("url"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun subscribePageShowsTheSubscriptionPrices() {
        val activity = storefront()
        activity.findViewById<TabLayout>(R.id.storefront_tab_layout).getTabAt(1)!!.select()
        // Subscription buttons show a price and a period separated by " / ".
        waitFor("the subscription prices") { shownButtons(activity).any { it.text.contains("£") && it.text.contains(" / ") } }
    }

    /** The host's part of DownloadManager: fetch each request from the stand-in, then announce it complete. */
    private fun hostDownloads(firstId: Long) {
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        var id = firstId
        // Serves ids upward from firstId and returns at the first id that has no request.
        while (true) {
            val request = shadowOf(downloads.getRequest(id) ?: return)
            // Copies the response body to the request's destination file. The request is marked
            // successful before the broadcast, so a status query made on receipt finds success.
            URL(request.uri.toString()).openStream().use { input -> File(request.destination.path!!).outputStream().use { input.copyTo(it) } }
            request.status = DownloadManager.STATUS_SUCCESSFUL
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id++))
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h2400dp")
    fun openStartsTheReaderWithTheDownloadedIssue() {
        // Android numbers downloads from 1 (the code takes 0 for "none"); Robolectric from 0
        context.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(BackendServer.BASE_URL)))
        setIssue("1003") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.NOT_DOWNLOADED }
        val activity = storefront()
        // The downloadIssue local broadcast starts the download that the next wait sees reach
        // DOWNLOADING.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("downloadIssue").putExtra("issueId", "1003"))
        waitFor("downloading") { db.getIssue("1003")!!.downloadStatus == Issue.DownloadStatus.DOWNLOADING }
        // The enqueue above took id 0, so this issue's requests begin at id 1.
        hostDownloads(1)
        waitFor("downloaded") { db.getIssue("1003")!!.downloadStatus == Issue.DownloadStatus.DOWNLOADED }

        shownButtons(activity).single { it.text.toString() == "Open" }.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RendererActivity::class.java.name, started.component!!.className)
        // The reader receives the issue as a parcelable extra. Its id 5003, its root folder
        // issues/legacy/5003 and its 5 pages across sections and stacks all come from the
        // downloaded sample.
        val issue = started.getParcelableExtra<com.alrefen.imcreader.data.Issue>("com.alrefen.imcreader.ORM_ISSUE")!!
        assertEquals(5003L, issue.issueId)
        assertEquals(File(context.filesDir, "issues/legacy/5003").path, issue.rootDirectory)
        assertTrue(File(issue.rootDirectory, "manifest.json").isFile)
        assertEquals(5, issue.sections.sumOf { section -> section.stacks.sumOf { it.pages.size } })

        // a page deep link opens the downloaded issue at that page
        Robolectric.buildActivity(LinkDispatcherActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse("comimmediatemediabbchistorymag://dlink/pginissue/x/1003/y/3"))).setup()
        // The link dispatcher starts StorefrontActivity, and the intent that
        // StartTest.awaitStarted returns is built so the page link gets handled.
        val linked = Robolectric.buildActivity(StorefrontActivity::class.java, StartTest.awaitStarted()).setup().get()
        idle()
        // The reader intent started for the link carries page 3, the link's last path segment.
        assertEquals(3, shadowOf(linked).nextStartedActivity.getIntExtra("com.alrefen.imcreader.ISSUE_PAGE", 0))
    }

    @Test
    @Config(qualifiers = "w1200dp-h2400dp")
    fun cancelStopsTheIssuesDownload() {
        setIssue("1003") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.NOT_DOWNLOADED }
        val activity = storefront()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("downloadIssue").putExtra("issueId", "1003"))
        waitFor("downloading") { db.getIssue("1003")!!.downloadStatus == Issue.DownloadStatus.DOWNLOADING }

        // Cancel appears only while the download runs, so single finds exactly one such button.
        shownButtons(activity).single { it.text.toString() == "Cancel" }.performClick()
        waitFor("cancelled") { db.getIssue("1003")!!.downloadStatus == Issue.DownloadStatus.CANCELLED }
        // Every download record for 1003 must be cancelled as well, not only the issue's status.
        assertTrue(db.getDownloadRecordsForContentObject("1003", null).all { it.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLED })
    }

    @Test
    @Config(qualifiers = "w1200dp-h2400dp")
    fun updateAndRetryQueueTheDownloadAgain() {
        setIssue("1004") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.UPDATE_NEEDED }
        setIssue("1001") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.FAILED_UPDATE }
        setIssue("1003") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.FAILED }
        val activity = storefront()
        idle()
        // Update needed shows Update, and both failed states show Retry, giving three buttons.
        val buttons = shownButtons(activity).filter { it.text.toString() in listOf("Update", "Retry") }
        assertEquals(3, buttons.size)
        buttons.forEach { it.performClick() }

        // A failed update is retried as an update, while a plain failure is retried as a fresh
        // download.
        val updating = listOf(Issue.DownloadStatus.PREPARING_UPDATE, Issue.DownloadStatus.QUEUED_UPDATE, Issue.DownloadStatus.DOWNLOADING_UPDATE)
        val downloading = listOf(Issue.DownloadStatus.PREPARING, Issue.DownloadStatus.QUEUED, Issue.DownloadStatus.DOWNLOADING)
        waitFor("the update and both retries queued") {
            db.getIssue("1004")!!.downloadStatus in updating && db.getIssue("1001")!!.downloadStatus in updating &&
                db.getIssue("1003")!!.downloadStatus in downloading
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h2400dp")
    fun aNewIssueUrlInTheFeedOffersUpdateWhichReplacesTheFolder() {
        // Takes download id 0 as in the open test, so hostDownloads starts from 1.
        context.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(BackendServer.BASE_URL)))
        val folder = File(context.filesDir, "issues/legacy/5003").apply { mkdirs() }
        // A file the new edition does not contain, so its deletion shows the folder was replaced
        // rather than merged into.
        val stale = File(folder, "stale.txt").apply { writeText("old edition") }
        setIssue("1003") { it.owned = true; it.downloadStatus = Issue.DownloadStatus.DOWNLOADED; it.legacyRootDirectory = folder }
        // the feed moves 1003 (the first zip issue in it) to a new URL, then Refresh reads it
        val superfeed = URL(BackendServer.BASE_URL + "/channels/library/superfeed-1.json").readText()
        // The edited feed and its pointer are deleted in finally, so later tests read the original
        // feed.
        try {
            BillingTestSupport.http("PUT", "/channels/library/superfeed-2.json", superfeed.replaceFirst("sample-issue-1.zip", "sample-issue-1.zip?edition=2"))
            BillingTestSupport.http("PUT", "/channels/library/sfis.json", "{\"latest-feed\": \"${BackendServer.BASE_URL}/channels/library/superfeed-2.json\"}")
            // readFeed is given the condition that 1003's stored URL now ends in edition=2.
            readFeed(db) { db.getIssue("1003")!!.legacyUrl!!.endsWith("edition=2") }
        } finally {
            BillingTestSupport.http("DELETE", "/channels/library/sfis.json")
            BillingTestSupport.http("DELETE", "/channels/library/superfeed-2.json")
        }
        val activity = storefront()
        idle()

        // A downloaded issue whose URL has changed shows Update.
        shownButtons(activity).single { it.text.toString() == "Update" }.performClick()
        waitFor("updating") { db.getIssue("1003")!!.downloadStatus == Issue.DownloadStatus.DOWNLOADING_UPDATE }
        hostDownloads(1)
        waitFor("updated") { db.getIssue("1003")!!.downloadStatus == Issue.DownloadStatus.DOWNLOADED }
        assertFalse(stale.exists())
        assertTrue(File(folder, "manifest.json").isFile)
    }
}
