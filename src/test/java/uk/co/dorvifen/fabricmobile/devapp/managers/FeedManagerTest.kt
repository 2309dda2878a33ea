/*
 * Checks FeedManager's reading of the interface feed and the library superfeed from the local
 * backend server, and what it stores through DatabaseController. Before each test the server is
 * started and the database initialised. Then readFeeds registers a local broadcast receiver,
 * starts the reading and pumps the main looper until an end broadcast arrives. Feed files are
 * replaced or deleted on the server over HTTP with PUT and DELETE. Each test that changes them
 * restores them in a finally block, so later tests read the default feeds. Cases cover a full
 * read, refreshes with and without changes, no connection, broken feeds, a changed issue, a
 * retried superfeed and a Turkish default locale.
 */
package uk.co.dorvifen.fabricmobile.devapp.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendServer
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport
import uk.co.dorvifen.fabricmobile.devapp.data.enums.AccessLevel
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

@RunWith(RobolectricTestRunner::class)
class FeedManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Reads back what FeedManager stored, once setUp has initialised it.
     */
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun setUp() {
        BackendServer.start()
        db.initialise(context)
    }

    /** Reads the feeds as the app does and returns the broadcasts sent until the reading ended. */
    private fun readFeeds(forceRefresh: Boolean = false): List<Intent> {
        // LocalBroadcastManager delivers on the main looper, which this thread pumps itself, so a
        // plain list is enough here.
        val received = mutableListOf<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                received.add(intent)
            }
        }
        val filter = IntentFilter()
        // The four actions the reading ends or reports with; broadcasts with any other action are
        // not recorded.
        listOf("FinishedReadingFeed", "finishedRefreshing", "finishedRefreshingNoChanges", "NoConnection").forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        FeedManager().readFeeds(context, forceRefresh)
        // After 30 seconds the list is returned as it stands, and the calling test fails on its
        // own assertions.
        val deadline = System.currentTimeMillis() + 30_000
        // the reading ends with a refresh result, no connection, or a failure carrying its error
        while (System.currentTimeMillis() < deadline && received.none { it.action != "FinishedReadingFeed" || it.hasExtra("error") }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // let the feed threads finish their last writes
        Thread.sleep(200)
        // Delivers broadcasts posted during the pause before the receiver is removed, so they
        // still land in the returned list.
        shadowOf(Looper.getMainLooper()).idle()
        // Unregistering keeps this receiver from recording into a later call's reading.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        return received
    }

    /** Publishes (or with null, withdraws) a feed file on the backend stand-in. */
    private fun publish(path: String, body: String?) {
        // A null body sends DELETE, which the tests use to undo a file they published.
        BillingTestSupport.http(if (body == null) "DELETE" else "PUT", path, body)
    }

    // Runs the block with the first superfeed's text, then takes back the SFIS and second superfeed it publishes
    private fun withSecondSuperfeed(block: (superfeed: String) -> Unit) {
        // The served first superfeed is read before any change, so the block can derive a second
        // superfeed from it.
        val superfeed = URL(BackendServer.BASE_URL + "/channels/library/superfeed-1.json").readText()
        try {
            block(superfeed)
        } finally {
            publish("/channels/library/sfis.json", null)
            publish("/channels/library/superfeed-2.json", null)
        }
    }

    @Test
    fun readFeedsStoresEveryPartOfTheFeedAndBroadcastsTheEnd() {
        val actions = readFeeds().map { it.action }
        // A full read ends with exactly these two broadcasts, in this order.
        assertEquals(listOf("FinishedReadingFeed", "finishedRefreshing"), actions)

        assertEquals(listOf("Library", "Subscribe", "More"), db.getStorefrontTabs().map { it.title })
        val library = db.getStorefrontTabs().first()
        assertEquals(StorefrontTabDisplayType.COVERGRID, library.displayType)
        // The Library tab stores the SFIS address, not the superfeed address that the SFIS points
        // to.
        assertEquals("http://127.0.0.1:8765/channels/library/sfis.json", library.url)
        assertEquals(StorefrontTabDisplayType.SUBSCRIBE, db.getStorefrontTabs()[1].displayType)

        assertEquals(PurchasableProductType.SUBSCRIPTION, db.getProduct("com.dorvifen.bbchistorymag.annual")!!.productType)
        assertEquals("com.dorvifen.bbchistorymag.prev12months", db.getProduct(alias = "bib")!!.productSku)
        assertNull(db.getProduct("com.dorvifen.bbchistorymag.monthly")!!.marketingAlias)
        // issues whose SKU has no product get one named after the issue
        assertEquals("Winter 2026", db.getProduct("com.dorvifen.bbchistorymag.issue1004")!!.productFriendlyName)

        val subscriptionPage = db.getSubscriptionPage()!!
        assertEquals(13, subscriptionPage.issuesPublishedPerYear)
        assertEquals(listOf("com.dorvifen.bbchistorymag.annual", "com.dorvifen.bbchistorymag.monthly"), subscriptionPage.purchasableProducts)
        assertEquals("Annual subscription", db.getProduct("com.dorvifen.bbchistorymag.annual")!!.productFriendlyName)

        val screen = db.getDynamicScreens().single()
        assertEquals("library", screen.id)
        assertEquals("Subscriber library", screen.menuString)

        val carousel = db.getCarouselItems()
        assertEquals(2, carousel.size)
        assertEquals("http://127.0.0.1:8765/images/carousel-1-phone.png", carousel.first { it.link == "subscribe" }.filePathMobile)
        assertEquals("http://127.0.0.1:8765/images/carousel-2.png", carousel.first { it.link == "5004" }.filePathMobile)
        assertEquals("comimmediatemediabbchistorymag://goto/marketing/more", db.getFooterItems().single().adaptDeepLink)

        val children = db.getContentObjects("100", false)
        assertEquals(5, children.size)
        // All five children of content object 100 record it as their root.
        assertTrue(children.all { it.rootId == "100" })

        val free = db.getIssue("1001")!!
        assertTrue(free.free)
        assertEquals(Issue.PdfFormat.NON_STREAMING, free.legacyType)
        assertEquals("http://127.0.0.1:8765/issues/sample-issue-1.zip", free.legacyUrl)
        assertEquals("5001", free.legacyIssueId)
        val streaming = db.getIssue("1004")!!
        assertEquals(Issue.PdfFormat.STREAMING, streaming.legacyType)
        assertEquals("com.dorvifen.bbchistorymag.issue1004", streaming.productSku)
        assertEquals(2, streaming.screenshotUrls!!.size)
        assertTrue(db.getIssue("1005")!!.special)
        assertEquals("http://127.0.0.1:8765/images/cover-1005.png", db.getContentObject("1005")!!.thumbnail)
    }

    @Test
    fun refreshBroadcastsWhetherTheSuperfeedChanged() {
        readFeeds()
        // A forced refresh with an unchanged superfeed ends with finishedRefreshingNoChanges. Only
        // the last broadcast is checked, because FinishedReadingFeed comes first.
        assertEquals("finishedRefreshingNoChanges", readFeeds(forceRefresh = true).last().action)

        withSecondSuperfeed { superfeed ->
            publish("/channels/library/superfeed-2.json", superfeed.replace("Winter 2026", "Winter 2026 (updated)"))
            // Points the SFIS at the second superfeed, a copy of the first with one title changed.
            publish("/channels/library/sfis.json", "{\"latest-feed\": \"${BackendServer.BASE_URL}/channels/library/superfeed-2.json\"}")
            assertEquals("finishedRefreshing", readFeeds(forceRefresh = true).last().action)
            assertEquals("Winter 2026 (updated)", db.getContentObject("1004")!!.title)
        }
    }

    @Test
    fun offlineBroadcastsNoConnection() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is the offline case.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertEquals(listOf("NoConnection"), readFeeds().map { it.action })
        // Offline, nothing is stored: the interface feed details stay null.
        assertNull(db.getInterfaceFeedDetails())
    }

    @Test
    fun unusableFeedsEndTheReadingWithTheirError() {
        try {
            // A feed with a settings object but no fabricMobile object. The reading still ends:
            // the error rides on FinishedReadingFeed and the refresh reports no changes.
            publish("/feeds/interface.json", "{\"settings\": {}}")
            // Destructuring checks only the first two broadcasts; any further ones go unchecked.
            val (end, refreshEnd) = readFeeds()
            assertEquals("FinishedReadingFeed", end.action)
            assertEquals("No fabricMobile object returned from feed.", end.getStringExtra("error"))
            assertEquals("finishedRefreshingNoChanges", refreshEnd.action)

            publish("/feeds/interface.json", null)
            // The SFIS names a file the server does not have, so the superfeed read fails and its
            // error broadcast carries that URL.
            publish("/channels/library/sfis.json", "{\"latest-feed\": \"${BackendServer.BASE_URL}/channels/library/missing.json\"}")
            // Takes the first broadcast with an error extra rather than assuming its position in
            // the list.
            val failure = readFeeds().first { it.hasExtra("error") }
            assertEquals("No JSON returned from feed", failure.getStringExtra("error"))
            assertEquals("${BackendServer.BASE_URL}/channels/library/missing.json", failure.getStringExtra("url"))
        } finally {
            publish("/feeds/interface.json", null)
            publish("/channels/library/sfis.json", null)
        }
    }

    @Test
    fun feedWithoutCoverGridTabStillEnds() {
        val feed = URL(BackendServer.BASE_URL + "/feeds/interface.json").readText()
        try {
            // Renaming the coverGrid display type removes the Library tab, while the other tabs
            // and the interface details are still stored.
            publish("/feeds/interface.json", feed.replace("\"coverGrid\"", "\"articleGrid\""))
            val actions = readFeeds().map { it.action }
            assertEquals(listOf("FinishedReadingFeed", "finishedRefreshing"), actions)
            assertEquals(listOf("Subscribe", "More"), db.getStorefrontTabs().map { it.title })
            assertNotNull(db.getInterfaceFeedDetails())
        } finally {
            publish("/feeds/interface.json", null)
        }
    }

    @Test
    fun anIssueChangedInTheFeedKeepsWhatTheUserOwnsAndHasDownloaded() {
        readFeeds()
        // Only a path: nothing is created on disk, and the issues just record it.
        val folder = java.io.File(context.filesDir, "issues/legacy/kept")
        for (id in listOf("1003", "1004")) {
            // Marks both issues as owned and downloaded into the same folder before the feed
            // changes them.
            db.updateIssue(db.getIssue(id)!!.apply { owned = true; downloadStatus = Issue.DownloadStatus.DOWNLOADED; legacyRootDirectory = folder })
        }
        val superfeed = URL(BackendServer.BASE_URL + "/channels/library/superfeed-1.json").readText()
        try {
            // 1004 (first in the feed) moves to a new URL, 1003 gets a new date
            publish("/channels/library/superfeed-2.json", superfeed.replaceFirst("stream/manifest.json", "stream/manifest-2.json")
                .replace("\"publishDate\": 1788220800", "\"publishDate\": 1788220801"))
            publish("/channels/library/sfis.json", "{\"latest-feed\": \"${BackendServer.BASE_URL}/channels/library/superfeed-2.json\"}")
            // The changes are read here, and the files are withdrawn in finally before the checks,
            // which only read the database.
            readFeeds(forceRefresh = true)
        } finally {
            publish("/channels/library/sfis.json", null)
            publish("/channels/library/superfeed-2.json", null)
        }
        val moved = db.getIssue("1004")!!
        assertTrue(moved.legacyUrl!!.endsWith("manifest-2.json"))
        // A new content URL keeps ownership and the folder but sets the status to UPDATE_NEEDED.
        assertEquals(listOf(true, Issue.DownloadStatus.UPDATE_NEEDED, folder), listOf(moved.owned, moved.downloadStatus, moved.legacyRootDirectory))
        val redated = db.getIssue("1003")!!
        assertEquals(1788220801L, redated.publishDate)
        // A new publish date alone leaves the status as DOWNLOADED.
        assertEquals(listOf(true, Issue.DownloadStatus.DOWNLOADED, folder), listOf(redated.owned, redated.downloadStatus, redated.legacyRootDirectory))
    }

    @Test
    fun aSuperfeedThatFailedOnceIsReadOnTheNextRefresh() {
        readFeeds()
        withSecondSuperfeed { superfeed ->
            publish("/channels/library/sfis.json", "{\"latest-feed\": \"${BackendServer.BASE_URL}/channels/library/superfeed-2.json\"}")
            // superfeed-2.json is not published yet, so this refresh fails with the missing-JSON
            // error.
            assertEquals("No JSON returned from feed", readFeeds(forceRefresh = true).first { it.hasExtra("error") }.getStringExtra("error"))
            publish("/channels/library/superfeed-2.json", superfeed.replace("Winter 2026", "Winter 2026 (updated)"))
            // The next forced refresh reads the same target once it exists and reports a change,
            // so the earlier failure does not block the retry.
            assertEquals("finishedRefreshing", readFeeds(forceRefresh = true).last().action)
            assertEquals("Winter 2026 (updated)", db.getContentObject("1004")!!.title)
        }
    }

    @Test
    fun feedObjectsAreKeptUnderATurkishLocale() {
        val locale = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale("tr", "TR"))
        try {
            readFeeds()
        } finally {
            // Restored in finally so later tests in the same JVM run under the original locale.
            java.util.Locale.setDefault(locale)
        }
        assertEquals(AccessLevel.FREE, db.getContentObject("1001")!!.accessibility)
        assertNotNull(db.getIssue("1001"))
    }
}
