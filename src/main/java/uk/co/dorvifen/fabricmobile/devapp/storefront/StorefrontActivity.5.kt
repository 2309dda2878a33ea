/*
 * Hosts the storefront screen: the toolbar and navigation drawer, issue download retries, the "see
 * inside" preview and local broadcast registration. Deep link intents that need product prices
 * either run at once or are queued behind a loading dialog by runOrWaitUntilPricesAreLoaded. When
 * both the in-app purchase and the subscription price notices have reached runAfterPricesModified,
 * the queued intents are replayed through handleIntent. At that point a stored deferred deep link
 * is also opened, at most once, and a database preference records this. The two price flags and
 * the intent queue are shared state that persists across these calls.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.richpush.RichPushInbox
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideActivity

/**
 * Acts as the drawer's item-selection listener and as a rich push inbox listener.
 */
class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {
    companion object {
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName
        /**
         * Adds platform=android as a query parameter, joining with '&' when the URL already has a
         * '?'. For example, "a/b" becomes "a/b?platform=android" and "a/b?x=1" becomes
         * "a/b?x=1&platform=android".
         */
        fun mutateMoreFromUsUrl(url: String): String {
            var url = url
            url = if (url.contains("?")) {
                "$url&platform=android"

            } else {
                "$url?platform=android"

            }
            return url
        }

    }
    /**
     * Each activity instance creates its own service, and every preference read or write wraps it
     * in a new DatabaseController.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    /**
     * Reported by runSubscriptionCheck and passed to the see-inside screen, so it must be current
     * before either runs.
     */
    var isActivelySubscribed = false

    private var mDrawerLayout: DrawerLayout? = null


    /**
     * The snackbar stays until the user acts on it or dismisses it, and its action opens the
     * permission settings.
     */
    private fun requestSettingsScreenPermissions() {
        Log.d(TAG, "requestSettingsScreenPermissions()")
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(view, R.string.permission_rationale_external_storage_settings, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.dialog_settings_screen) { openPermissionsSettings() }
            .show()
    }

    /**
     * Does nothing when the intent has no "issueId" extra; offline, it shows a popup instead of
     * queueing the download.
     */
    private fun retryIssue(intent: Intent, isUpdate: Boolean) {
        val issueId = intent.getStringExtra("issueId")
        if (issueId != null) {
            if (ConnectivityChecker.isConnected(applicationContext)) {
                issueDownloadManager.queueIssueDownload(this, issueId, isUpdate, true)
            } else {
                val message = getString(R.string.no_internet_connection_download_issue_reason)
                showPopup("No Internet Connection", message, "Close")
            }
        }

    }


    /**
     * Must be assigned before retryIssue runs, or the lateinit access throws.
     */
    private lateinit var issueDownloadManager: IssueDownloadManager
    /**
     * Deep link intents held back until both price flags below are true.
     */
    private val intentsToProcessAfterPrices = mutableListOf<Intent>()
    private var inAppPurchasePricesLoaded = false
    private var subscriptionPricesLoaded = false

    /**
     * Each call marks at most one price type as loaded, then re-checks whether both are loaded.
     */
    private fun runAfterPricesModified(forString: String? = null) {
        Log.i(TAG, "Prices have been modified: '$forString'")


        // A null argument marks nothing and only re-runs the completion check.
        if (forString != null) {
            // Any product type other than these two leaves both flags unchanged.
            when (PurchasableProductType.fromString(forString)) {
                PurchasableProductType.INAPPPURCHASE -> inAppPurchasePricesLoaded = true
                PurchasableProductType.SUBSCRIPTION ->  subscriptionPricesLoaded = true
            }
        }



        // The flags are never reset here, so every later call after both have loaded runs this
        // block again.
        if (inAppPurchasePricesLoaded && subscriptionPricesLoaded) {
            deepLinkLoadingDialog?.dismiss()

            // Queued intents are replayed in the order they were added.
            for (intent in intentsToProcessAfterPrices) {
                handleIntent(intent)
            }

            val dbController = DatabaseController(databaseService)
            // Only an explicit true counts as already shown; false or a missing (null) preference
            // both allow the offer.
            val hasUserSeenPricesOffer =
                dbController.getBooleanPreference("hasShownDeferredDeepLinkOffer")

            // The deferred deep link offer is only opened once
            if (hasUserSeenPricesOffer == true) {
                // When the offer was already shown, the stored link is only logged and stays set.
                if (deeplinkToOpenAfterPriceRefresh != null) {
                    Log.w(TAG, "Not showing offer; already shown deferred deep link offer")
                }
            } else {
                if (deeplinkToOpenAfterPriceRefresh != null) {
                    Log.i(TAG, "- Now opening prices modified deep link")
                    val intentHelper = IntentHelper()
                    val uriIntentMapper = UriIntentMapper(applicationContext, intentHelper)

                    // The stored string is parsed and mapped into a storefront intent before
                    // launching.
                    val urlToOpen = Uri.parse(deeplinkToOpenAfterPriceRefresh)
                    val intent = uriIntentMapper.createStorefrontIntent(urlToOpen)
                    startActivity(intent)
                    // Cleared so the same deep link is not opened on a later price update.
                    deeplinkToOpenAfterPriceRefresh = null
                }
            }

            // Set every time both price types are loaded, even when no deep link was stored, so
            // the first complete price load uses up the offer.
            DatabaseController(databaseService).setBooleanPreference("hasShownDeferredDeepLinkOffer", true)
        }

    }


    /**
     * Holds the deferred deep link until prices finish loading; it is opened by
     * runAfterPricesModified.
     */
    private var deeplinkToOpenAfterPriceRefresh: String? = null

    /**
     * Only dismisses the dialog; queued intents and the price flags are left as they are.
     */
    private fun runAfterPricesModifiedFailure() {
        Log.e(TAG, "Run after prices modified failure")
        deepLinkLoadingDialog?.dismiss()

    }

    /**
     * Runs funct only when every flag is true; otherwise the intent is queued for replay once
     * prices load. Because all on an empty list is true, an empty list runs funct immediately.
     */
    private fun runOrWaitUntilPricesAreLoaded(itemsToCheck : List<Boolean>, deepLinkIntent: Intent, funct: () ->  Unit) {

        if (itemsToCheck.all { it }) {
            funct()
        } else {
            showDeepLinkLoadingDialog()
            intentsToProcessAfterPrices.add(deepLinkIntent)
        }

    }

    /**
     * Single-flag form that wraps the flag in a one-item list.
     */
    private fun runOrWaitUntilPricesAreLoaded(itemToCheck : Boolean, deepLinkIntent: Intent, funct: () ->  Unit) {

        runOrWaitUntilPricesAreLoaded(listOf(itemToCheck), deepLinkIntent, funct)

    }

    /**
     * Answers a "subscriptionCheck" request with a local "subscriptionCheckResponse" broadcast
     * that carries the current subscription flag.
     */
    private fun runSubscriptionCheck() {
        val broadcastIntent = Intent("subscriptionCheckResponse")
        broadcastIntent.putExtra("isActiveSubscriber", isActivelySubscribed)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
    }

    /**
     * The subscriber flag lets the preview screen know the user's subscription state; request code
     * 1002 identifies this launch when its result returns.
     */
    private fun seeInsideIssue(issueId: String) {
        Log.d(TAG, "Opening see inside for issue $issueId")
        val seeInsideIntent = Intent(this, SeeInsideActivity::class.java)
        seeInsideIntent.putExtra("issueId", issueId)
        seeInsideIntent.putExtra("isSubscriber", isActivelySubscribed)
        startActivityForResult(seeInsideIntent, 1002)
    }

    private var deepLinkLoadingDialog: DialogFragment? = null

    /**
     * -1 means no historic tab has been recorded yet.
     */
    private var historicTabIndex = -1
    lateinit var tabsList: List<StorefrontTab>
    private fun setHistoricTab(tabIndex: Int) {
        // Clamps into 0..tabsList.size, so with 4 tabs an index of 7 becomes 4 and -3 becomes 0.
        // tabsList must already be initialized.
        val adjustedIndex = tabIndex.coerceAtLeast(0).coerceAtMost(tabsList.size)
        this.historicTabIndex = adjustedIndex
        Log.d(TAG, "Changing historic tab to $historicTabIndex")
    }

    private fun setupBroadcastReceivers() {

        // Every action in this list is handled by the same broadcastReceiver, which must tell them
        // apart by action.
        val broadcastsToListenFor =
                listOf(
                        "downloadPausedNoConnection",
                        "downloadPausedNoWifi",
                        "unlockSingle",
                        "unlockAllIssues",
                        "specialSubscriptionPopup",
                        "openArticle",
                        "openIssue",
                        "updateIssue",
                        "issueDeeplink",
                        "cancelIssueDownload",
                        "cancelIssueUpdate",
                        "unsupportedIssue",
                        "downloadIssue",
                        "retryDownloadIssue",
                        "issueHasBeenArchived",
                        "purchaseSubscription",
                        "purchaseSingle",
                        "purchaseBundle",
                        "purchasePromo",
                        "debugDialog",
                        "showSnackbar",
                        "subsInfo",
                        "subsLogin",
                        "broadcastRefreshPurchases",
                        "noInternetPopup",
                        "genericPopup",
                        "dataCaptureActionCompleted",
                        "finishedRefreshing",
                        "finishedRefreshingNoChanges",
                        "subscriptionModified",
                        "NoConnection",
                        "switchTab",
                        "coverTap",
                        "showDatacapture",
                        "cycPopup",
                        "cysePopup",
                        "bibPopup",
                        "footerTap",
                        "carouselTap",
                        "openDynamicScreen",
                        "pauseTimer",
                        "disableTimer",
                        "restartTimer",
                        "lowSpaceWarning",
                        "lowSpaceError",
                        "subscriptionCheck",
                        "onPrices",
                        "pricesModified",
                        "SkuDetailsResponseListenerFailure",
                        "com.alrefen.imcreader.HISTORIC_PAGE_MODIFIED"
                )
        // Each action gets its own IntentFilter on the local manager, so only broadcasts sent
        // within this process are received.
        for (broadcastToListenFor in broadcastsToListenFor) {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,IntentFilter(broadcastToListenFor))
        }
    }

    /**
     * Installs the toolbar as the action bar, wires the drawer's analytics listener and menu, and
     * hides menu entries based on configuration.
     */
    private fun setupCustomToolbar() {
        val myToolbar = findViewById<Toolbar>(R.id.storefront_toolbar)
        // Context.getDrawable(int) needs API 21, so older devices keep the default overflow icon.
        if (Build.VERSION.SDK_INT >= 21) {
            myToolbar.overflowIcon = getDrawable(R.drawable.ic_mat_kebab)
        }
        setSupportActionBar(myToolbar)
        val actionBar = supportActionBar
        mDrawerLayout = findViewById(R.id.drawer_layout)

        // Drawer open and close events are logged as analytics actions.
        if (mDrawerLayout != null) {
            mDrawerLayout!!.addDrawerListener(
                    object : DrawerLayout.DrawerListener {
                        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                        override fun onDrawerOpened(drawerView: View) {
                            val eventLogger = FabricEventLogger.getInstance(applicationContext)
                            eventLogger.logAction("Component - Hamburger menu", "Shown")
                        }

                        override fun onDrawerClosed(drawerView: View) {
                            val eventLogger = FabricEventLogger.getInstance(applicationContext)
                            eventLogger.logAction("Component - Hamburger menu", "Closed")
                        }

                        override fun onDrawerStateChanged(newState: Int) {}
                    }
            )
        }
        // The navigation view is looked up through the drawer, so without a drawer none of the
        // menu setup below runs.
        val navigationView = if (mDrawerLayout != null) mDrawerLayout!!.findViewById<NavigationView>(com.dorvifen.bbchistorymag.R.id.nav_view) else null

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this)
            insertMenuItems(navigationView)

            // The string resource value "disabled" always removes the data capture entry;
            // otherwise it is removed only when the database preference is explicitly true.
            val dataCaptureConfig =  getString(R.string.show_data_capture_menu)
            if(dataCaptureConfig=="disabled") {
                removeDataCaptureOption()
            } else {
                val db = DatabaseController(databaseService)
                val dataCaptureDisabledInDb = db.getBooleanPreference("disable_data_capture")
                if (dataCaptureDisabledInDb == true) {
                    removeDataCaptureOption()
                }
            }




            // The system setting "firebase.test.lab" equals "true" on Firebase Test Lab devices.
            if (Settings.System.getString(contentResolver, "firebase.test.lab") == "true") { // Hide some menu items when running in Firebase Test Lab
                for (menuItemId in listOf(R.id.drawer_support, R.id.drawer_promotions)) {
                    mDrawerLayout?.findViewById<NavigationView>(com.dorvifen.bbchistorymag.R.id.nav_view)?.menu?.findItem(menuItemId)?.isVisible = false
                }
            }

            if (getString(R.string.show_ua_inbox_menu) == "disabled") {
                mDrawerLayout?.findViewById<NavigationView>(com.dorvifen.bbchistorymag.R.id.nav_view)?.menu?.findItem(R.id.drawer_inbox)?.isVisible = false
            }
            if (getString(R.string.show_manage_account_menu) == "disabled") {
                mDrawerLayout?.findViewById<NavigationView>(com.dorvifen.bbchistorymag.R.id.nav_view)?.menu?.findItem(R.id.drawer_manage_account)?.isVisible = false
            }

            val versionText =  "6.2.12.1".replace(  "Fabric ",  "")
                    .let { if (it.length < 10 ) "Version $it Build 2211" else "v$it b2211" }


            navigationView.menu?.findItem(R.id.drawer_version)?.title=versionText

        }

        // supportActionBar is set by setSupportActionBar above, so the non-null assertion holds;
        // the home button then shows the burger icon.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_mat_burger)

    }

}
