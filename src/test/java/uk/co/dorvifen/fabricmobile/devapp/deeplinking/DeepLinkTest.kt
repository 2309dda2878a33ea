/*
 * Checks how incoming links are routed. Each link is opened as a VIEW intent through
 * LinkDispatcherActivity, StartTest.awaitStarted picks up the intent it starts, and the storefront
 * action and string extras are compared. Tests that first initialise the database expect the
 * storefront directly. The test that skips this step expects the splash screen, which then
 * forwards the same action. Links come in three forms: the app's own scheme, a hosted page with
 * the route after its query mark, and a redirect URL that carries an encoded app link in af_dp.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.StartTest
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    companion object {
        /**
         * Reuses StartTest's servers, so both classes bind the same ports and pair start and stop
         * the same way.
         */
        @JvmStatic @BeforeClass fun startServers() = StartTest.startServers()

        @JvmStatic @AfterClass fun stopServers() = StartTest.stopServers()

        const val APP = "comimmediatemediabbchistorymag://"
        /**
         * The route is read from the query string, so the text after the question mark selects the
         * action, as in issue/1004.
         */
        const val SITE = "https://s3-eu-west-1.amazonaws.com/imandroid/app-links.html?"
    }

    /** Opens the link as the system does, through the link dispatcher, and returns the intent it starts. */
    private fun open(link: String): Intent {
        Robolectric.buildActivity(LinkDispatcherActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        return StartTest.awaitStarted()
    }

    /** Opens the link in a started app and checks the storefront action and extras it gives. */
    private fun assertAction(link: String, action: String?, vararg extras: Pair<String, String>) {
        val intent = open(link)
        // The link is passed as each assertion's message, so a failure names the link that broke.
        assertEquals(link, StorefrontActivity::class.java.name, intent.component!!.className)
        assertEquals(link, action, intent.action)
        // Only the listed extras are checked; any others on the intent are ignored.
        extras.forEach { (key, value) -> assertEquals(link, value, intent.getStringExtra(key)) }
    }

    /**
     * Tests that call this get the storefront intent straight from the dispatcher, while the test
     * that does not gets the splash screen.
     */
    private fun initialise() = DatabaseController(RealmDatabaseService()).initialise(RuntimeEnvironment.getApplication())

    @Test
    fun gotoLinksOpenMarketingOffersAndSpecialFeatures() {
        initialise()
        assertAction(APP + "goto/marketing/subscription", "switchTab", "tabTitle" to "Subscribe")
        assertAction(APP + "goto/marketing/completeyourcollection", "cycPopup")
        assertAction(APP + "goto/voda", "thirdPartyOffer", "thirdPartyCode" to "voda")
        assertAction(APP + "goto/specialfeature/spring", "openDynamicScreen", "dynamicScreenID" to "spring")
    }

    @Test
    fun dlinkLinksOpenAnIssuePageATabOrSubscribe() {
        initialise()
        // The segments after pginissue alternate label and value: the value after x becomes
        // issueId 1004, and the value after y becomes pageInIssue 7.
        assertAction(APP + "dlink/pginissue/x/1004/y/7", "issueDeeplink", "issueId" to "1004", "pageInIssue" to "7")
        assertAction(APP + "dlink/ms", "switchTab", "tabTitle" to "Library")
        assertAction(APP + "dlink/subs", "switchTab", "tabTitle" to "Subscribe")
    }

    @Test
    fun siteAndOneLinkPathsOpenTheirStorefrontActions() {
        initialise()
        assertAction(SITE + "issue/1004", "issueDeeplink", "issueId" to "1004")
        assertAction(SITE + "more", "switchTab", "tabTitle" to "More")
        // The app link is URL-encoded into af_dp. dlink/mfs maps to the More tab, while dlink/ms
        // maps to Library.
        assertAction("https://immediate.onelink.me/x1?af_dp=${Uri.encode(APP + "dlink/mfs")}&pid=news",
            "switchTab", "tabTitle" to "More")
    }

    @Test
    fun aLinkBeforeTheAppStartedPassesThroughTheSplashScreen() {
        val link = APP + "dlink/subs"
        val splash = open(link)
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // The splash intent is run as its own activity to see where it forwards the link.
        Robolectric.buildActivity(SplashActivity::class.java, splash).setup()
        val intent = StartTest.awaitStarted()
        assertEquals(StorefrontActivity::class.java.name, intent.component!!.className)
        assertEquals("switchTab", intent.action)
        assertEquals("Subscribe", intent.getStringExtra("tabTitle"))
    }

    @Test
    fun linksWithoutAQueryDoNotCrashTheDispatcher() {
        initialise()
        // The hosted page with no query opens the storefront with a null action, and a redirect
        // URL without a query falls back to the splash screen.
        assertAction(SITE.removeSuffix("?"), null)
        assertEquals(SplashActivity::class.java.name, open("https://immediate.onelink.me/x1").component!!.className)
    }
}
