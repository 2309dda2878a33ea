/*
 * Drives the app's start-up through Robolectric against local backend and SDK servers. The splash
 * screen is launched, the main looper is pumped until an activity is started, and that intent is
 * checked. The companion starts the servers once per class, and other test classes reuse its
 * awaitStarted. One test walks through an offline start, the no-connection screen, a reconnect
 * whose result is fed back to the splash activity, and a later offline start that reaches the
 * storefront from stored feeds. The other checks the web view's URL.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import com.google.android.material.tabs.TabLayout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendServer
import standin.sdk.SdkServer
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        private var sdkServer: SdkServer? = null

        @JvmStatic @BeforeClass fun startServers() {
            BackendServer.start()
            // If port 8766 cannot be bound, sdkServer stays null, so the tests go on and
            // stopServers has nothing to close.
            sdkServer = try { SdkServer(8766) } catch (e: java.net.BindException) { null }
        }

        @JvmStatic @AfterClass fun stopServers() { sdkServer?.close() }

        /** Runs the main looper until the app starts an activity, and returns its intent. */
        fun awaitStarted(): Intent {
            // Polls for up to 30 seconds. Each pass runs pending main-looper work, returns the
            // next started activity if there is one, and otherwise sleeps 50 ms so background
            // threads can post more work.
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("no activity was started")
        }
    }

    private fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Offline here means no active network at all (null), unlike NoInternetActivityTest, which
        // sets a disconnected WIFI network.
        if (!online) shadowOf(cm).setActiveNetworkInfo(null)
        else shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            null, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    }

    /**
     * setup() takes the splash activity through create, start and resume, so its start-up work
     * begins before awaitStarted is called.
     */
    private fun launch(): Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun assertStorefrontWithFeedTabs(intent: Intent) {
        assertEquals(StorefrontActivity::class.java.name, intent.component!!.className)
        val storefront = Robolectric.buildActivity(StorefrontActivity::class.java, intent).setup().get()
        // Runs work posted during creation so the tabs exist before they are counted.
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = storefront.findViewById<TabLayout>(R.id.storefront_tab_layout)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("Library", "Subscribe", "More")))
    }

    @Test
    fun offlineStartShowsNoConnectionUntilAReconnectReadsTheFeedsThenOfflineStartsEnterTheStorefront() {
        setOnline(false)
        val splash = launch()
        val noInternet = awaitStarted()
        assertEquals(NoInternetActivity::class.java.name, noInternet.component!!.className)

        setOnline(true)
        val screen = Robolectric.buildActivity(NoInternetActivity::class.java, noInternet).setup().get()
        screen.findViewById<android.widget.Button>(R.id.btn_retry).performClick()
        assertTrue(screen.isFinishing)
        // Separately built activities are not linked, so the screen's result code and intent are
        // passed to the splash activity by hand; receiveResult delivers them as the result for the
        // intent that started the screen.
        shadowOf(splash).receiveResult(noInternet, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertStorefrontWithFeedTabs(awaitStarted())

        // The feed is stored now: an offline start enters the storefront
        setOnline(false)
        launch()
        assertStorefrontWithFeedTabs(awaitStarted())
    }

    @Test
    fun webViewLoadsItsPageFromTheBackend() {
        val url = BackendServer.BASE_URL + "/pages/terms.html"
        val activity = Robolectric.buildActivity(SimpleWebViewActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SimpleWebViewActivity::class.java)
                .putExtra(SimpleWebViewActivity.BUNDLE_URL, url)).setup().get()
        val webView = activity.findViewById<WebView>(R.id.wv_webview)
        // The shadow records the URL handed to the web view, so this checks that the BUNDLE_URL
        // extra reached it unchanged.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }
}
