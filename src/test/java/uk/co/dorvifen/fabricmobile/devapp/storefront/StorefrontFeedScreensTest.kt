/*
 * Robolectric tests of the storefront activity's feed-driven screens: pull-to-refresh, the footer
 * banner, the marketing carousel and the more-from-us tab. StartTest starts the backend servers
 * once for the class. Before each test the feed is read into the Realm-backed database until
 * carousel items are stored. Tests that need another carousel PUT one on the backend through
 * publish, and withdrawCarousel deletes it afterwards. Each test builds a fresh activity, drives
 * it, runs the main looper and checks views, stored rows or the next started intent.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.backend.BackendServer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.StartTest
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.idle
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.readFeed
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.storeFeed
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.views
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.waitFor
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomSwipeLayout
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarousel
import uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel.MarketingCarouselPagerAdapter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StorefrontFeedScreensTest {
    companion object {
        private const val CAROUSEL = "/feeds/carousel.json"

        @JvmStatic @BeforeClass fun startServers() = StartTest.startServers()

        @JvmStatic @AfterClass fun stopServers() = StartTest.stopServers()
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())
    /**
     * True while the last publish left a body on the backend, so withdrawCarousel sends a DELETE
     * only after a test that published one.
     */
    private var carouselPublished = false

    @Before
    fun storeFeed() = storeFeed(db) { db.getCarouselItems().isNotEmpty() }

    @After
    fun withdrawCarousel() { if (carouselPublished) publish(CAROUSEL, null) }

    /** Publishes (or with null, withdraws) a feed file on the backend stand-in. */
    private fun publish(path: String, body: String?) {
        // A null body becomes a DELETE and any other body a PUT; the flag then records which of
        // the two was sent last.
        BillingTestSupport.http(if (body == null) "DELETE" else "PUT", path, body)
        carouselPublished = body != null
    }

    /**
     * Builds one entry of a carouselmedia array with a fixed timestamp and an image served by the
     * backend; for example, carouselItem("5005", "buy", "") gives link 5005, action buy and an
     * empty adaptdeeplink.
     */
    private fun carouselItem(link: String, action: String, deepLink: String) =
        """{"link":"$link","timestamp":"1799000000","action":"$action","adaptdeeplink":"$deepLink",""" +
            """"filepath":"${BackendServer.BASE_URL}/images/carousel-2.png"}"""

    private fun controller() = Robolectric.buildActivity(StorefrontActivity::class.java).setup()

    /**
     * Walks every view under the window and expects exactly one MarketingCarousel; single() throws
     * and fails the test on none or on two.
     */
    private fun carousel(activity: StorefrontActivity) = views(activity.window.decorView).filterIsInstance<MarketingCarousel>().single()

    @Test
    fun pullToRefreshReadsTheFeedAgain() {
        val activity = controller().get()
        val swipe = activity.findViewById<CustomSwipeLayout>(R.id.sl_swipe)
        // Published after the activity has started, so the refresh is what has to bring item 5005
        // in.
        publish(CAROUSEL, """{"carouselmedia":[${carouselItem("5005", "buy", "")}]}""")

        swipe.isRefreshing = true
        // The spinner is switched on first, as a drag would do, and then the layout's private
        // mListener is called directly instead of simulating the gesture; the wait below needs the
        // app to switch the spinner off again.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitFor("the new carousel stored and the spinner stopped") {
            // Comparing with a one-element list checks that the new feed replaced the stored
            // carousel rather than adding to it.
            db.getCarouselItems().map { it.link } == listOf("5005") && !swipe.isRefreshing
        }
    }

    @Test
    fun aFeedThatFailsToReadStopsTheRefreshSpinner() {
        val swipe = controller().get().findViewById<CustomSwipeLayout>(R.id.sl_swipe)
        // An unparsable interface feed makes the read fail; the finally block removes it so that
        // later tests read a normal feed.
        BillingTestSupport.http("PUT", "/feeds/interface.json", "not json")
        try {
            swipe.isRefreshing = true
            ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
            waitFor("the spinner stopped") { !swipe.isRefreshing }
        } finally {
            BillingTestSupport.http("DELETE", "/feeds/interface.json", null)
        }
    }

    @Test
    fun footerBannerShowsTheFeedsItemAndATapFollowsItsDeepLink() {
        val controller = controller()
        val activity = controller.get()
        val banner = activity.findViewById<ImageView>(R.id.bottom_banner)
        assertTrue(banner.isShown)

        banner.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("switchTab", started.action)
        // Robolectric only records the started intent, so the test hands it back to the running
        // activity through newIntent, as onNewIntent would get it on a device; action switchTab
        // should then move the pager to page 2.
        controller.newIntent(started)
        idle()
        assertEquals(2, activity.findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem)
    }

    @Test
    fun footerBannerHidesOnSubscribeAndComesBackOnLibrary() {
        val activity = controller().get()
        val banner = activity.findViewById<ImageView>(R.id.bottom_banner)
        val pager = activity.findViewById<CustomViewPager>(R.id.storefront_view_pager)
        pager.setCurrentItem(1, false)
        // Advancing the main looper clock by 3 seconds runs any delayed work from the page change
        // before the banner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, banner.visibility)
        // visible as it starts to slide up: on a device, an animation on a GONE view never runs
        pager.setCurrentItem(0, false)
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun carouselShowsTheFeedsItemsAndATapFollowsItsDeepLink() {
        // Two items: a subscribe item that carries a deep link, then a buy item for 5004 with an
        // empty one.
        publish(CAROUSEL, """{"carouselmedia":[${carouselItem("subscribe", "subscribePage",
            "comimmediatemediabbchistorymag://goto/marketing/subscription")},${carouselItem("5004", "buy", "")}]}""")
        readFeed(db) { db.getCarouselItems().isNotEmpty() }
        // The carousel stored in @Before already meets readFeed's own condition, so this also
        // waits for an item with adaptDeepLink set.
        waitFor("the published carousel") { db.getCarouselItems().any { it.adaptDeepLink != null } }
        val controller = controller()
        val activity = controller.get()
        idle()
        val carousel = carousel(activity)
        assertTrue(carousel.isShown)
        assertEquals(listOf("subscribe", "5004"), (carousel.adapter as MarketingCarouselPagerAdapter).carouselItems.map { it.link })

        // Clicks the first clickable ImageView that is shown, which is the carousel page on
        // screen.
        views(carousel).filterIsInstance<ImageView>().first { it.hasOnClickListeners() && it.isShown }.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("Subscribe", started.getStringExtra("tabTitle"))
        controller.newIntent(started)
        idle()
        assertEquals(1, activity.findViewById<TabLayout>(R.id.storefront_tab_layout).selectedTabPosition)
    }

    @Test
    fun carouselEmptiedByTheFeedStopsTakingTheTimersNextPage() {
        val activity = controller().get()
        val carousel = carousel(activity)
        publish(CAROUSEL, """{"carouselmedia":[]}""")
        // Feeds are read directly, not through readFeed; the wait below then holds until no
        // carousel item is stored.
        FeedManager().readFeeds(context, true)
        waitFor("the carousel emptied") { db.getCarouselItems().isEmpty() }
        // an issueModified without an issue id (as logout sends) rebuilds the library, header included
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("issueModified"))
        idle()
        // The page is read after the rebuild, so the comparison below shows that the next-page
        // broadcast moved nothing.
        val page = carousel.currentItem
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("carouselNextPage"))
        idle()
        assertEquals(page, carousel.currentItem)
        assertEquals(View.GONE, carousel.visibility)
    }

    @Test
    fun theMoreTabsAnswerAfterTheStorefrontIsGoneDoesNothing() {
        // No assertion: the test passes if nothing throws when work from the destroyed activity
        // reaches the main looper.
        val controller = controller()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        controller.pause().stop().destroy()
        // The sleep gives background work begun in the first 300 ms time to finish, and idle then
        // runs whatever that work posted.
        Thread.sleep(2000)
        idle()
    }

    @Test
    fun moreFromUsListsTheOtherAppsAndATapOpensTheStoreOrTheApp() {
        val activity = controller().get()
        activity.findViewById<TabLayout>(R.id.storefront_tab_layout).getTabAt(2)!!.select()
        waitFor("the more-from-us apps") {
            views(activity.window.decorView).filterIsInstance<Button>().any { it.id == R.id.bt_more_from_us_download_app && it.isShown }
        }
        val buttons = views(activity.window.decorView).filter { it.id == R.id.bt_more_from_us_download_app }
        assertEquals(1, buttons.size)
        buttons[0].performClick()
        // With the app not installed, the tap opens the backend's more-from-us page with
        // ACTION_VIEW.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("${BackendServer.BASE_URL}/pages/more-from-us.html", store.dataString)

        val gardens = ComponentName("com.example.gardens", "com.example.gardens.Main")
        val pm = shadowOf(context.packageManager)
        // Registers a package with a launcher activity in Robolectric's package manager, so the
        // same button now finds an app to start.
        pm.installPackage(PackageInfo().apply { packageName = gardens.packageName })
        pm.addActivityIfNotPresent(gardens)
        pm.addIntentFilterForActivity(gardens, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        buttons[0].performClick()
        // The same view, tapped again, starts the installed component, so the button checks what
        // is installed at tap time.
        assertEquals(gardens, shadowOf(activity).nextStartedActivity.component)
    }
}
