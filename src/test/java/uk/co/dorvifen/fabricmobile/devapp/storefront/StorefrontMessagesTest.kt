/*
 * Robolectric tests of how the storefront reacts to billing and to broadcasts from elsewhere in
 * the app: subscribe buttons, an existing subscriber, the buysubscription link, and popups and
 * snackbars. The backend servers start once for the class, and the feed is stored before each
 * test. Broadcasts go through LocalBroadcastManager. Purchase attempts are seen through the
 * BillingClient log lines that launchBillingFlow writes, and shown text is read from the visible
 * TextViews of a view tree.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.StartTest
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.LinkDispatcherActivity
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.idle
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.storeFeed
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.views
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class StorefrontMessagesTest {
    companion object {
        @JvmStatic @BeforeClass fun startServers() = StartTest.startServers()

        @JvmStatic @AfterClass fun stopServers() = StartTest.stopServers()

        /**
         * Product ids that the billing client lists as subscriptions, priced in pounds.
         */
        const val ANNUAL = "com.dorvifen.bbchistorymag.annual"
        const val MONTHLY = "com.dorvifen.bbchistorymag.monthly"
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun storeFeed() = storeFeed(db)

    /**
     * A null intent builds the activity with its default launch intent.
     */
    private fun storefront(intent: Intent? = null) = Robolectric.buildActivity(StorefrontActivity::class.java, intent).setup().get()

    /**
     * Texts of all shown TextViews under the view; snackbars and dialogs are found by searching
     * these.
     */
    private fun texts(view: View) = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun send(intent: Intent) {
        // LocalBroadcastManager delivers through a handler on the main looper, so idle() runs the
        // receivers before send returns.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        idle()
    }

    /**
     * Keeps only the "Purchase flow for <sku> (<type>)" lines that the billing client logs for
     * each launched flow.
     */
    private fun purchaseFlows() = ShadowLog.getLogsForTag("BillingClient").map { it.msg }.filter { it.startsWith("Purchase flow for ") }

    @Test
    fun subscribeButtonsLaunchThePurchaseFlowForTheirProduct() {
        val activity = storefront()
        activity.findViewById<TabLayout>(R.id.storefront_tab_layout).getTabAt(1)!!.select()
        val second = activity.findViewById<Button>(R.id.bt_second)
        // The pound sign appears only once the prices have come back from the billing client.
        waitFor("the subscription prices") { second.isShown && second.text.contains("£") }

        activity.findViewById<Button>(R.id.bt_first).performClick()
        second.performClick()
        waitFor("both purchase flows") { purchaseFlows().size >= 2 }
        // containsAll leaves the order of the two flows unchecked.
        assertTrue(purchaseFlows().toString(), purchaseFlows().containsAll(listOf("Purchase flow for $ANNUAL (subs)", "Purchase flow for $MONTHLY (subs)")))
        // the store stand-in answers unpaid: the user cancelled
        waitFor("the cancelled snackbar") { "Purchase cancelled, you have not been charged" in texts(activity.window.decorView) }
    }

    @Test
    fun aSubscriberIsToldSoInsteadOfBilledAgain() {
        // Stored before the activity starts, so the startup purchase check finds it and records
        // lastSubscriptionStatus.
        BillingTestSupport.givePurchase(MONTHLY, System.currentTimeMillis())
        val activity = storefront()
        waitFor("the subscription noticed") { db.getBooleanPreference("lastSubscriptionStatus") == true }

        // The request is for the annual product, not the owned monthly one, yet the user must
        // still be told they are subscribed.
        send(Intent("purchaseSubscription").putExtra("sku", ANNUAL))
        waitFor("the snackbar") { activity.getString(R.string.purchase_sub_already_subscribed) in texts(activity.window.decorView) }
        assertTrue(purchaseFlows().toString(), purchaseFlows().isEmpty())
        // the purchase check syncs on with IFS in the background: let it end before the next test
        waitFor("the purchase sync") { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.contains(".services.billing.") } } }
    }

    @Test
    fun buySubscriptionLinkLaunchesThePurchaseFlowOncePricesAreIn() {
        // The dispatcher handles the link and starts the storefront; the test builds the
        // storefront from the intent that StartTest.awaitStarted returns.
        Robolectric.buildActivity(LinkDispatcherActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://buysubscription/$ANNUAL"))).setup()
        storefront(StartTest.awaitStarted())
        waitFor("the purchase flow") { purchaseFlows() == listOf("Purchase flow for $ANNUAL (subs)") }
        // a later price update does not replay the link
        send(Intent("onPrices").putExtra("onPricesType", "SUBSCRIPTION"))
        // An exact one-element list fails if the price update launched a second flow.
        assertEquals(listOf("Purchase flow for $ANNUAL (subs)"), purchaseFlows())
    }

    @Test
    fun popupsAndSnackbarsFromOtherPartsShow() {
        val activity = storefront()
        // Each broadcast is paired with a part of the text that its dialog must show.
        val popups = listOf(
            Intent("genericPopup").putExtra("genericPopupTitle", "Offer").putExtra("genericPopupMessage", "A word from elsewhere") to "A word from elsewhere",
            Intent("noInternetPopup").putExtra("noInternetPopupReason", "Cannot load this page") to "Cannot load this page",
            Intent("lowSpaceWarning").putExtra("spaceRemainingString", "12 MB") to "You have 12 MB available.",
            Intent("lowSpaceError").putExtra("spaceRemainingString", "12 MB") to "You have 12 MB available on your device",
            Intent("downloadPausedNoWifi") to "No WiFi Connection",
            Intent("downloadPausedNoConnection") to "No Internet Connection")
        for ((intent, shown) in popups) {
            send(intent)
            val dialog = ShadowDialog.getLatestDialog()
            // The broadcast's action is the failure message, so a failing case names itself.
            assertTrue(intent.action, dialog.isShowing && texts(dialog.window!!.decorView).any { shown in it })
        }

        // A snackbar is not a dialog, so its text is looked for in the activity's own views.
        send(Intent("showSnackbar").putExtra("genericSnackbarMessage", "Saved for later"))
        waitFor("the snackbar") { "Saved for later" in texts(activity.window.decorView) }
    }
}
