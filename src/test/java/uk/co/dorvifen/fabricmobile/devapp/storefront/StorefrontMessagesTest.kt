package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import standin.backend.BackendServer
import standin.sdk.SdkServer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.StartTest
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.LinkDispatcherActivity
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.billing.BillingTestSupport
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

@RunWith(RobolectricTestRunner::class)
class StorefrontMessagesTest {
    companion object {
        private var sdkServer: SdkServer? = null

        @JvmStatic @BeforeClass fun startServers() {
            BackendServer.start()
            sdkServer = try { SdkServer(8766) } catch (e: java.net.BindException) { null }
        }

        @JvmStatic @AfterClass fun stopServers() { sdkServer?.close() }

        const val ANNUAL = "com.dorvifen.bbchistorymag.annual"
        const val MONTHLY = "com.dorvifen.bbchistorymag.monthly"
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun storeFeed() {
        db.initialise(context)
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        FeedManager().readFeeds(context, true)
        waitFor("the feed's issues") { db.getIssue("1005") != null && db.getStorefrontTabs().isNotEmpty() }
        Thread.sleep(200)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun storefront(intent: Intent? = null) = Robolectric.buildActivity(StorefrontActivity::class.java, intent).setup().get()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        idle()
    }

    private fun purchaseFlows() = ShadowLog.getLogsForTag("BillingClient").map { it.msg }.filter { it.startsWith("Purchase flow for ") }

    @Test
    fun subscribeButtonsLaunchThePurchaseFlowForTheirProduct() {
        val activity = storefront()
        activity.findViewById<TabLayout>(R.id.storefront_tab_layout).getTabAt(1)!!.select()
        val second = activity.findViewById<Button>(R.id.bt_second)
        waitFor("the subscription prices") { second.isShown && second.text.contains("£") }

        activity.findViewById<Button>(R.id.bt_first).performClick()
        second.performClick()
        waitFor("both purchase flows") { purchaseFlows().size >= 2 }
        assertTrue(purchaseFlows().toString(), purchaseFlows().containsAll(listOf("Purchase flow for $ANNUAL (subs)", "Purchase flow for $MONTHLY (subs)")))
        // the store stand-in answers unpaid: the user cancelled
        waitFor("the cancelled snackbar") { "Purchase cancelled, you have not been charged" in texts(activity.window.decorView) }
    }

    @Test
    fun aSubscriberIsToldSoInsteadOfBilledAgain() {
        BillingTestSupport.givePurchase(MONTHLY, System.currentTimeMillis())
        val activity = storefront()
        waitFor("the subscription noticed") { db.getBooleanPreference("lastSubscriptionStatus") == true }

        send(Intent("purchaseSubscription").putExtra("sku", ANNUAL))
        waitFor("the snackbar") { activity.getString(R.string.purchase_sub_already_subscribed) in texts(activity.window.decorView) }
        assertTrue(purchaseFlows().toString(), purchaseFlows().isEmpty())
        // the purchase check syncs on with IFS in the background: let it end before the next test
        waitFor("the purchase sync") { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.contains(".services.billing.") } } }
    }

    @Test
    fun buySubscriptionLinkLaunchesThePurchaseFlowOncePricesAreIn() {
        Robolectric.buildActivity(LinkDispatcherActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://buysubscription/$ANNUAL"))).setup()
        storefront(StartTest.awaitStarted())
        waitFor("the purchase flow") { purchaseFlows() == listOf("Purchase flow for $ANNUAL (subs)") }
    }

    @Test
    fun popupsAndSnackbarsFromOtherPartsShow() {
        val activity = storefront()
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
            assertTrue(intent.action, dialog.isShowing && texts(dialog.window!!.decorView).any { shown in it })
        }

        send(Intent("showSnackbar").putExtra("genericSnackbarMessage", "Saved for later"))
        waitFor("the snackbar") { "Saved for later" in texts(activity.window.decorView) }
    }
}
