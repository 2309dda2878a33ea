/*
 * Hosts the storefront screen and routes what reaches it: the launching or new intent, results
 * from child screens, drawer taps and inbox updates. On creation it initialises the database and
 * reads the saved subscription flag, then sets up the toolbar, tabs, receivers, download manager
 * and purchase helper. It restores the saved flags and then handles the intent as a deep link, or
 * rebroadcasts it locally if it was not handled. An attribution deep link is kept in a field. It
 * is acted on at once only when both subscription and in-app prices are already loaded; otherwise
 * a loading dialog is shown. Most drawer items that need the network first check connectivity and
 * show a popup when offline.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager

/**
 * The activity is itself the drawer listener and the inbox listener, which is why onCreate passes
 * `this` to the shared inbox.
 */
class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    companion object {

        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Uses `&` when the URL already has a `?` and `?` otherwise. For example, "shop/x" becomes
         * "shop/x?platform=android" and "shop/x?y=1" becomes "shop/x?y=1&platform=android". A `?`
         * anywhere in the string counts, not only one that starts a query.
         */
        fun mutateMoreFromUsUrl(url: String): String {
            return if (url.contains("?")) "$url&platform=android" else "$url?platform=android"
        }
    }

    /**
     * Reset to false in onNewIntent so that each new intent can be routed again.
     */
    private var deepLinkHandled: Boolean = false
    /**
     * Holds the attribution deep link from onCreate while it waits for both price flags.
     */
    private var deeplinkToOpenAfterPriceRefresh: String? = null
    /**
     * Together with subscriptionPricesLoaded, this must be true for a pending deep link to run
     * immediately in onCreate. Both are read back from the saved state.
     */
    private var inAppPurchasePricesLoaded = false
    /**
     * Seeded from the stored "lastSubscriptionStatus" preference; false when that preference is
     * absent.
     */
    internal var isActivelySubscribed: Boolean = false
    /**
     * Assigned in onCreate and used in onDestroy to cancel all issue downloads.
     */
    private lateinit var issueDownloadManager: IssueDownloadManager
    private var mDrawerLayout: DrawerLayout? = null
    internal lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    /**
     * These two dialog flags are restored from the saved state so that a dialog shown before
     * recreation can be shown again.
     */
    private var showingNoConnectionDialog: Boolean = false
    private var showingNoWifiDialog: Boolean = false
    private var subscriptionPricesLoaded = false
    /**
     * One service instance per activity; each database call wraps it in a fresh
     * DatabaseController.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "OnActivityResult... Request code $requestCode result code $resultCode data $data")
        // Dispatches on the request code; any code not listed falls through to the superclass.
        when (requestCode) {
            1000 -> {
                // All three conditions must hold. A missing extra reads as 0, which matches
                // neither branch, so nothing happens.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("extraData")) {
                    when (data.getIntExtra("extraData", 0)) {
                        1000 -> {
                            showSnackbar("Retrieving your subscription and issues...", Snackbar.LENGTH_SHORT)
                            DSBUtilities.syncDsbEntitlements(this)
                        }
                        1001 -> {
                            purchaserHelper.updatePurchasesAndSubscriptions()
                            showSnackbar("Restoring purchases...", Snackbar.LENGTH_LONG)
                        }
                    }
                }
            }
            // Results for this request are accepted and dropped without reaching the superclass.
            1001 -> {
                // No action needed for this request
            }
            1002 -> {
                // Switch to the desired tab if needed after selecting pack
                when (resultCode) {
                    10001 -> {
                        switchTab("subscribe")
                    }
                    10002 -> {
                        // Show the CYC page
                        showBundleDialog(IssueBundle.CYC)
                    }
                    10003 -> {
                        showBundleDialog(IssueBundle.CYSE)
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set layout xml and theme as the respective storefront versions
        setContentView(R.layout.activity_storefront)
        setTheme(R.style.GlobalTheme)

        // Initialisation must come before the preference read on the next line. It uses the
        // application context, not the activity.
        DatabaseController(databaseService).initialise(applicationContext)
        isActivelySubscribed = DatabaseController(databaseService).getBooleanPreference("lastSubscriptionStatus") ?: false

        setupCustomToolbar()

        setupTabs()

        setupBroadcastReceivers()

        // Setup download manager
        issueDownloadManager = IssueDownloadManager(applicationContext)

        // Setup the purchase helper
        purchaserHelper = PurchasingAndSubscriptionsHelper(this.applicationContext)

        // Each flag falls back to false when the state has no such key.
        subscriptionPricesLoaded = getBooleanSafely(savedInstanceState, "state-has-sub-prices", false)
        inAppPurchasePricesLoaded = getBooleanSafely(savedInstanceState, "state-has-iap-prices", false)
        showingNoWifiDialog = getBooleanSafely(savedInstanceState, "state-wifi-dialog", false)
        showingNoConnectionDialog = getBooleanSafely(savedInstanceState, "state-connection-dialog", false)

        // Re-running the broadcast handler makes the dialog appear again after the activity is
        // recreated.
        if (showingNoWifiDialog) {
            onNoWifiBroadcast()
        }
        if (showingNoConnectionDialog) {
            onNoConnectionBroadcast()
        }

        // This is so we don't trigger the intent twice and keep re-routing users
        val alreadyProcessed = savedInstanceState != null && savedInstanceState.getBoolean("state-processed", false)

        // Deep link check on creation
        if (intent != null && !alreadyProcessed) {
            // A false return means handleIntent did not consume the intent. The intent is then
            // rebroadcast 50 ms later, posted on the view pager's queue. If that view is not
            // found, nothing is sent.
            if (!handleIntent(intent)) {
                findViewById<CustomViewPager>(R.id.storefront_view_pager)?.postDelayed({
                    Log.v(TAG, "Unhandled intent. Now broadcasting after a little wait")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }, 50)
            }
        }

        // Add to Urban Airship inbox listener
        UAirship.shared().inbox.addListener(this)

        // Log screen view
        FabricEventLogger.getInstance(applicationContext).logScreenView("Storefront")

        // Grab the deep link from Appsflyer and open it when ready (i.e. after prices loaded)
        FabricEventLogger.getInstance(applicationContext).appsFlyerAttributionDeepLink?.let {
            // This skips links already marked as handled. It stores the link first, so the later
            // price-loaded path can find it.
            if (!FabricEventLogger.getInstance(applicationContext).appsFlyerDeepLinkHandled) {
                deeplinkToOpenAfterPriceRefresh = it
                if (subscriptionPricesLoaded && inAppPurchasePricesLoaded) {
                    runAfterPricesModified()
                } else {
                    showDeepLinkLoadingDialog()
                }
            }
        }
        checkIfUserIsAffectedByCleartextBug()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.storefront_menu, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    /*
     * override functions
     */

    override fun onDestroy() {
        super.onDestroy()

        try {
            // If app closes with broadcasts still attached it can throw errors
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        } catch (ex: IllegalArgumentException) {
            // Ignore if these haven't been registered
            Log.e(TAG, "Error unregistering receiver...")
        }

        // Cancel all issue downloads
        issueDownloadManager.destroy(applicationContext)
    }

    /*
     * Urban Airship
     */

    override fun onInboxUpdated() {
        // New message(s) in inbox, so refresh number of unread ones
        Log.v(TAG, "UrbanAirship inbox updated. Refreshing notification icons...")
        updateNumberOfUnreadMessages()
    }

    /**
     * Back-button callbacks are removed before any branch runs. Every matched item then closes the
     * drawer and logs the tap. The else branch returns early, so it does neither. The false result
     * means the tapped item is not shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation tapped
        removeActiveBackButtonCallbacks()

        when (item.itemId) {
            R.id.drawer_promotions -> {
                // Each network-bound item repeats the same pattern: act when connected, otherwise
                // show the same "No Internet Connection" popup.
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    showDataCapture()
                } else {
                    val errorDetails = getString(R.string.no_internet_connection_screen_reason)
                    showPopup("No Internet Connection", errorDetails, "OK")
                }
            }
            R.id.drawer_manage_account -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    openManageAccount()
                } else {
                    val errorDetails = getString(R.string.no_internet_connection_screen_reason)
                    showPopup("No Internet Connection", errorDetails, "OK")
                }
            }
            R.id.drawer_support -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    // Appends diagnostic query parameters to the support URL. The first one is
                    // always added with `?`, so the configured URL is expected to have no query of
                    // its own. For example, the device parameter becomes the manufacturer and
                    // device code joined by a hyphen.
                    val urlBuilder = StringBuilder()
                    urlBuilder.append(getString(R.string.support_url))
                    urlBuilder.append("?platform=android")
                    urlBuilder.append("&device=" + Build.MANUFACTURER + "-" + Build.DEVICE)
                    urlBuilder.append("&appversion=6.2.12.1")
                    urlBuilder.append("&applicationid=com.dorvifen.bbchistorymag")
                    urlBuilder.append("&brand=hi")
                    urlBuilder.append("&osversion=" + Build.VERSION.RELEASE)
                    urlBuilder.append("&sdkversion=" + Build.VERSION.SDK_INT)
                    try {
                        // Throws NameNotFoundException when the system WebView package is not
                        // installed. The version is then reported as NOTFOUND instead.
                        val webviewPackage = packageManager.getPackageInfo("com.google.android.webview", 0)
                        urlBuilder.append("&webviewversion=" + webviewPackage.versionName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        urlBuilder.append("&webviewversion=NOTFOUND")
                    }

                    // Opens the page with ACTION_VIEW, so the system picks the app that shows it,
                    // not an in-app web view.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder.toString())))
                } else {
                    val errorDetails = getString(R.string.no_internet_connection_screen_reason)
                    showPopup("No Internet Connection", errorDetails, "OK")
                }
            }
            // The inbox and downloaded issues are opened without a connectivity check, unlike the
            // web-page items.
            R.id.drawer_inbox -> {
                openUrbanAirshipInbox()
            }
            R.id.drawer_terms -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    openSimpleWebViewActivity(getString(R.string.terms_and_conditions_url))
                } else {
                    val errorDetails = getString(R.string.no_internet_connection_screen_reason)
                    showPopup("No Internet Connection", errorDetails, "OK")
                }
            }
            R.id.drawer_privacy_policy -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    openSimpleWebViewActivity(getString(R.string.privacy_policy_url))
                } else {
                    val errorDetails = getString(R.string.no_internet_connection_screen_reason)
                    showPopup("No Internet Connection", errorDetails, "OK")
                }
            }
            R.id.drawer_downloaded_issues -> {
                openDownloadedIssuesScreen()
            }
            // Items with id 0 are sent to openDynamicScreen with the item itself, so that method
            // tells them apart.
            0 -> {
                // Dynamic screen
                openDynamicScreen(item)
            }
            else -> {
                // Not a drawer item, so hand it to the options menu handling
                return super.onOptionsItemSelected(item)
            }
        }
        mDrawerLayout?.closeDrawers()

        // Log item as being selected
        FabricEventLogger.getInstance(applicationContext).logAction("Component - Hamburger menu", "Menu item tapped", item.title?.toString())

        return false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Set deep link opened state to false
        deepLinkHandled = false

        // Handle potential deep link
        Log.d(TAG, "Existing storefront activity has new intent")
        // Unlike onCreate, there is no saved-state check and no delay; an unhandled intent is
        // broadcast immediately. The activity's stored intent is not replaced here.
        if (intent != null && !handleIntent(intent)) {
            // Not handled here, so broadcast intent data
            Log.v(TAG, "- Didn't handle intent. Now broadcasting")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }
}
