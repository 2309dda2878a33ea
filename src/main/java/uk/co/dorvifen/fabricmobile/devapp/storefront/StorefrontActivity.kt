/*
 * Runs the storefront screen. It keeps tab, footer, dialog, deep-link and price-loading state in
 * fields, and it receives app events through a broadcast receiver that passes each intent on to
 * handleIntent. The issue handlers read and write issues through short-lived DatabaseController
 * wrappers around one RealmDatabaseService instance, and they pass download work to
 * IssueDownloadManager. checkFooter keeps the bottom banner in step with the view pager's current
 * tab and animates only when the shown or hidden state changes. The lateinit fields must be
 * assigned before any handler or footer check runs.
 *
 * Runs the storefront screen: it moves between tabs, handles banner, carousel and cover taps,
 * reacts to subscription changes and feed refresh results, shows connectivity popups and opens
 * dynamic screens. Most actions are passed to other components as LocalBroadcastManager
 * broadcasts, not as direct calls. The methods share the fields tabsList, historicTabIndex,
 * isActivelySubscribed and purchaserHelper. Each database lookup wraps the one
 * RealmDatabaseService in a new DatabaseController. tabsList and purchaserHelper are lateinit, so
 * they must be assigned before a footer tap or a finished feed reaches this code.
 *
 * Hosts the storefront screen, which pairs a tab strip and a pager with a side drawer and helpers
 * that launch other screens. To open an issue, it looks up three database records by the same
 * issue ID, turns the stored directory into an absolute path and hands a parcelable issue and a
 * page number to the reader. The tabsList property drives both the tab strip and the pager
 * adapter. historicTabIndex is the tab refreshTabList returns to after a rebuild. Back-button
 * overrides are kept in one field so a later call can disable them, and storage permission is
 * checked before a database dump.
 *
 * Hosts the storefront screen: the toolbar and navigation drawer, issue download retries, the "see
 * inside" preview and local broadcast registration. Deep link intents that need product prices
 * either run at once or are queued behind a loading dialog by runOrWaitUntilPricesAreLoaded. When
 * both the in-app purchase and the subscription price notices have reached runAfterPricesModified,
 * the queued intents are replayed through handleIntent. At that point a stored deferred deep link
 * is also opened, at most once, and a database preference records this. The two price flags and
 * the intent queue are shared state that persists across these calls.
 *
 * Builds the storefront screen: tabs are read from the database, the subscribe tab is dropped for
 * active subscribers, and the tabs are bound to a TabLayout and a ViewPager whose listeners keep
 * the two in step. A random footer banner is shown, its image chosen by screen size, orientation
 * and multi-window mode, and a tap on it is sent as a local broadcast. The shared state is
 * tabsList, subscribeTabNumber, historicTabIndex and footerDisabled. setupTabs assigns tabsList
 * before it calls setupFooter, which reads tabsList and the pager's current item.
 *
 * Hosts the storefront screen's dialogs, snackbars and popups, plus debug actions such as test
 * purchases, test notifications, subscription toggling and marking issues owned. All database
 * access goes through DatabaseController objects that wrap the one databaseService instance held
 * by the activity. Changes to subscription status and issue ownership are announced with local
 * broadcast intents rather than by updating fields directly. Several methods depend on state set
 * elsewhere: purchaserHelper and tabsList must be assigned first, and currentlyOpenIssueId must be
 * known before a page can be stored. isActivelySubscribed decides whether a third party offer can
 * open.
 *
 * Storefront screen logic that changes issue ownership in the local database, starts issue
 * downloads and subscription purchases, and keeps the navigation drawer's inbox badge current. The
 * unlock paths first check the build's application ID, then fetch records through a
 * DatabaseController wrapped around a database service, set owned and write each record back.
 * After a change they show a snackbar and rebroadcast the activity's own intent with the action
 * "onFeedRefresh" through LocalBroadcastManager so that local receivers reload. Network-dependent
 * actions ask ConnectivityChecker first and fall back to a popup or a retry dialog when offline.
 *
 * Hosts the storefront screen and routes what reaches it: the launching or new intent, results
 * from child screens, drawer taps and inbox updates. On creation it initialises the database and
 * reads the saved subscription flag, then sets up the toolbar, tabs, receivers, download manager
 * and purchase helper. It restores the saved flags and then handles the intent as a deep link, or
 * rebroadcasts it locally if it was not handled. An attribution deep link is kept in a field. It
 * is acted on at once only when both subscription and in-app prices are already loaded; otherwise
 * a loading dialog is shown. Most drawer items that need the network first check connectivity and
 * show a popup when offline.
 *
 * Hosts the storefront screen, handling a drawer toggle, a menu of debug actions, carousel paging
 * and saved UI flags. onResume and onPause act as a pair. Resume turns backend user notifications
 * on and restarts the carousel timer when the first tab is showing. Pause reverses this: it
 * dismisses any dialog, turns notifications off, drops back-button callbacks and cancels the
 * timer. The timer never moves the carousel directly; it only sends a local "carouselNextPage"
 * broadcast for a receiver to act on.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.alrefen.imcreader.renderer.RendererActivity
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.BuildConfig
import uk.co.dorvifen.fabricmobile.devapp.Permissions
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.billing.FlexHelper
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.StorefrontPagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomSwipeLayout
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.SubscriberOnlyContentActivity

fun Intent.getStringExtraOrNull(key: String): String? {
    return if (hasExtra(key)) getStringExtra(key) else null
}

/**
 * Registered as a RichPushInbox listener and as the drawer's navigation item listener, so it
 * receives both kinds of callback.
 *
 * Acts as the navigation drawer's item-selection listener and as a RichPushInbox listener, so the
 * framework calls into this activity for menu selections and inbox updates.
 *
 * Acts as the drawer's item-selection listener and as a rich push inbox listener.
 *
 * Also registers as the navigation drawer item listener and the rich push inbox listener.
 *
 * Besides being the screen, the activity is registered as the drawer's item-selection listener and
 * as the push inbox listener.
 *
 * The activity is itself the drawer listener and the inbox listener, which is why onCreate passes
 * `this` to the shared inbox.
 */
class StorefrontActivity : AppCompatActivity(), RichPushInbox.Listener, NavigationView.OnNavigationItemSelectedListener {
    companion object {
        /**
         * Tags every log line from this screen with the "Fabric." prefix so its output can be
         * filtered together.
         */
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName
        const val DEEPLINK_ACTION_SUBSCRIBE_PAGE = "subscribePage"
        const val DEEPLINK_ACTION_BUY_ISSUE = "buy"
        const val DEEPLINK_ACTION_BUY_SPECIAL = "specialbuy"

        // Default title of the subscribe tab
        const val SUBSCRIBE_TAB_TITLE = "subscribe"
        /**
         * Each request code is a distinct value so that results returned from the activities it
         * starts can be told apart.
         */
        const val ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT = 1000
        const val ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES = 1001
        const val ACTIVITY_REQUEST_CODE_SEE_INSIDE = 1002

        /**
         * Keys for booleans kept in the saved-instance Bundle; getBooleanSafely reads them and
         * falls back to a default when there is no bundle.
         */
        const val INSTANCE_STATE_HAS_PROCESSED_DEEP_LINK = "state-processed"
        const val INSTANCE_STATE_HAS_IAP_PRICES = "state-has-iap-prices"
        const val INSTANCE_STATE_HAS_SUB_PRICES = "state-has-sub-prices"
        const val INSTANCE_STATE_SHOWING_NO_WIFI_DIALOG = "state-wifi-dialog"
        const val INSTANCE_STATE_SHOWING_NO_CONNECTION_DIALOG = "state-connection-dialog"

        const val CAROUSEL_DELAY_USER_IDLE : Long = 10000
        const val CAROUSEL_DELAY_USER_ACTIVE : Long = 20000

        // Appends the Android platform parameter to a 'more from us' url
        fun mutateMoreFromUsUrl(url: String) : String {
            // The check looks for any "?" in the whole string. A url without one gets
            // "?platform=android" as its first query parameter, and a url with one gets
            // "&platform=android" added to its existing query.
            return if (url.contains("?")) {
                "$url&platform=android"
            } else {
                "$url?platform=android"
            }
        }
    }

    /**
     * One service instance is shared; each database step wraps it in a new DatabaseController
     * rather than keeping a controller around.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private val feedManager = FeedManager()
    private var mDrawerLayout: DrawerLayout? = null

    /**
     * onFinishReadingFeed calls refreshSkuDetails on it, so it must be assigned before any feed
     * finishes, or an UninitializedPropertyAccessException is thrown.
     */
    internal lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper

    /**
     * Together with subscriptionPricesLoaded, this must be true for a pending deep link to run
     * immediately in onCreate. Both are read back from the saved state.
     */
    private var inAppPurchasePricesLoaded = false
    private var subscriptionPricesLoaded: Boolean = false

    /**
     * Set in openIssue after both record lookups succeed but before the directory check, so it can
     * name an issue even when the reader was never launched.
     */
    private var currentlyOpenIssueId: String? = null

    /**
     * Must be assigned before switchTab runs. Its order has to match the pager's pages, because a
     * list index is compared with the pager's currentItem and passed to goToTab.
     */
    lateinit var tabsList: List<StorefrontTab>

    /**
     * Starts at -1 before any tab has been recorded; refreshTabList passes whatever value it holds
     * to goToTab after any rebuild.
     */
    private var historicTabIndex: Int = -1

    /**
     * Null when no tab has the SUBSCRIBE display type; otherwise it holds the zero-based index of
     * the last such tab, because refreshSubscribeTabNumber overwrites it on each match.
     */
    private var subscribeTabNumber: Int? = null
    private var footerDisabled : Boolean = false

    /**
     * Records the last requested banner state, so checkFooter animates only on a change between
     * shown and hidden.
     */
    private var footerHidden: Boolean = false

    /**
     * Set to the chosen banner's link and used as the label of the banner-viewed analytics event.
     */
    private var footerLink: String? = null
    /**
     * These two dialog flags are restored from the saved state so that a dialog shown before
     * recreation can be shown again.
     */
    private var showingNoConnectionDialog: Boolean = false
    private var showingNoWifiDialog: Boolean = false

    /**
     * Only the latest callback from overrideBackButtonAndSwitchTab is kept here, and
     * removeActiveBackButtonCallbacks acts on this reference alone.
     */
    private var activeBackButtonCallback: OnBackPressedCallback? = null

    /**
     * Keeps the popup most recently shown by showPopup so the next call can dismiss it, leaving at
     * most one on screen.
     */
    private var activeDialog: AlertDialog? = null

    /**
     * Reset to false in onNewIntent so that each new intent can be routed again.
     */
    private var deepLinkHandled: Boolean = false

    /**
     * Read by showThirdPartyOffer to refuse offers. toggleSubsStatus stores and broadcasts the
     * negation of this value but does not change this field.
     */
    var isActivelySubscribed: Boolean = false

    /**
     * Holds the deferred deep link until prices finish loading; it is opened by
     * runAfterPricesModified.
     */
    private var deeplinkToOpenAfterPriceRefresh: String? = null

    /**
     * downloadIssue and cancelIssueDownload both call this, so it must be initialised before
     * either runs.
     */
    private lateinit var issueDownloadManager: IssueDownloadManager

    /**
     * Assigned only in showDeepLinkLoadingDialog, whose null check keeps a second loading dialog
     * from being shown.
     */
    private var deepLinkLoadingDialog: DialogFragment? = null

    // Keep track of intents that could not be processed initially, to process later after
    // price retrieval
    private val intentsToProcessAfterPrices: MutableList<Intent> = arrayListOf()

    /**
     * Passes received broadcast intents on to handleIntent
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        // Both nulls are logged and ignored, so handleIntent only ever receives a real intent
        // while a context is present.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Log.e(TAG, "No intent given to onReceive")
                return
            }
            if (context == null) {
                Log.e(TAG, "No context..")
                return
            }
            handleIntent(intent)
        }
    }

    /**
     * Replaced by each setupCarouselTimer call and cancelled in onPause, so at most one timer
     * sends pages while the activity is in the foreground.
     */
    var carouselTimer: Timer? = null

    /**
     * Set to true just before a third party offer activity is started.
     */
    private var ignorePurchasingSnackbars: Boolean = false

    /**
     * Does nothing unless the intent carries "issueId" and that issue exists in the database.
     */
    private fun archiveIssue(intent: Intent) {
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")

            Log.i(TAG, "Issue $issueId archive request")

            val issue = DatabaseController(databaseService).getIssue(issueId)
            if (issue != null) {

                // Mark the issue as deleted in the DB
                issue.downloadStatus = Issue.DownloadStatus.REMOVED
                // The REMOVED status is saved before the files are deleted and before listeners
                // are told, so a listener that reloads the issue sees the new status.
                DatabaseController(databaseService).updateIssue(issue)

                Log.i(TAG, "Deleting '${issue.legacyRootDirectory?.path}'")

                // Delete files in background
                val legacyManifestFile = issue.legacyManifestFile
                // Both file values are read on this thread, so the background thread receives
                // plain file references and never touches the issue object.
                val legacyRootDirectory = issue.legacyRootDirectory
                // Passing true starts the thread at once. Deletion runs off the main thread, and
                // this method returns without waiting for it.
                thread(true) {
                    ArchiveIssueCleanup(
                            legacyManifestFile, legacyRootDirectory).invoke()
                }

                // Inform all listeners that Issue has been modified
                val modifyIssueIntent = Intent("issueModified")
                // Without an id extra, receivers of "issueModified" get no "issueId" to look up.
                if (issueId != null) {
                    modifyIssueIntent.putExtra("issueId", issueId)
                }
                // A local broadcast reaches only receivers registered in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(modifyIssueIntent)
            }
        }
    }

    /**
     * Returns silently when the issue is unknown, and also when it has no content object, so no
     * cancel request is sent in either case.
     */
    private fun cancelIssueDownload(issueId: String, isUpdate: Boolean) {
        val issue = DatabaseController(databaseService).getIssue(issueId)
        if (issue != null) {
            val issueObject = DatabaseController(databaseService).getContentObject(issueId)

            if (issueObject == null) {
                Log.w(TAG, "Cannot cancel download; No content object for $issueId")
                return
            }

            Log.d(TAG, "Cancelling issue download for " + issueObject.title)

            issueDownloadManager.cancelDownload(issue, isUpdate, true)
        }
    }

    /**
     * Calls for the state that is already in place do nothing, so this can be called on every page
     * change.
     */
    private fun checkFooter(allowFooter: Boolean) {
        if (allowFooter) {
            if (footerHidden) {
                val bottomBanner : ImageView? = findViewById(R.id.bottom_banner)
                if (bottomBanner != null) {
                    // The flag flips before the animation starts, so a second call during the
                    // animation sees the new state and does not start another.
                    footerHidden = false
                    Log.i(TAG, "Showing footer")
                    val anim = AnimationUtils.loadAnimation(this, R.anim.slide_up)
                    anim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(arg0: Animation) {}
                        override fun onAnimationStart(arg0: Animation) {}
                        override fun onAnimationEnd(arg0: Animation) {
                            val bottomBanner : ImageView? = findViewById(R.id.bottom_banner)
                            if (bottomBanner != null)
                            {
                                bottomBanner.visibility = View.VISIBLE
                            }
                        }
                    })
                    // An animation on a GONE view never runs, so the banner is made visible first.
                    bottomBanner.visibility = View.VISIBLE
                    bottomBanner.startAnimation(anim)
                }

                // The tab title recorded in the event comes from the pager's current page, looked
                // up in tabsList.
                val fragmentType = tabsList[findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem].title

                // Logged only when the banner goes from hidden to shown, not on every call with
                // allowFooter true.
                FabricEventLogger.getInstance(applicationContext).logAction(
                    "Component - Bottom banner",
                    "Banner viewed",
                    footerLink,
                    mapOf(
                        7 to fragmentType
                    )
                )
            }
        } else {
            if (!footerHidden) {
                val bottomBanner : ImageView? = findViewById(R.id.bottom_banner)
                if (bottomBanner != null) {
                    footerHidden = true
                    Log.i(TAG, "Hiding footer")
                    val anim = AnimationUtils.loadAnimation(this, R.anim.slide_down)
                    anim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(arg0: Animation) {}
                        // Unlike showing, hiding sets GONE as the slide-down starts, so the banner
                        // leaves the layout before the animation runs.
                        override fun onAnimationStart(arg0: Animation) {
                            val bottomBanner : ImageView? = findViewById(R.id.bottom_banner)
                            if (bottomBanner != null) {
                                bottomBanner.visibility = View.GONE
                            }
                        }
                        override fun onAnimationEnd(arg0: Animation) {}
                    })
                    bottomBanner.startAnimation(anim)
                }
            }
        }
    }

    // Warns Android 9 users whose security patch predates March 2019 about the cleartext bug,
    // once per install
    private fun checkIfUserIsAffectedByCleartextBug() {
        // SDK_INT 28 is Android 9; every other API level skips the whole check.
        if (Build.VERSION.SDK_INT == 28) // Only Android 9
        {
            // SECURITY_PATCH is a string of the form YYYY-MM-DD, so splitting on "-" gives year,
            // month and day.
            val securityPatch = Build.VERSION.SECURITY_PATCH
            val splitDate = securityPatch.split("-")
            // A patch string with fewer than three parts is ignored, and no notice is shown.
            if (splitDate.count()<3)
                return // bad input, shouldn't ever happen, but return if so
            val androidPatchYear = splitDate[0].toInt() // YYYY (e.g. 2019)

            // Pre March 2019 security patch uses Android 9: show warning
            if (androidPatchYear < 2019
                || (androidPatchYear == 2019 && splitDate[1].toInt() < 3)) {

                // However only show notice if user not already notified
                if(DatabaseController(databaseService).getBooleanPreference("notifiedOfCleartextBug") != true) {
                    // The manufacturer name is inserted into the dialog message.
                    val phoneMake = Build.MANUFACTURER
                    val alertDialog = AlertDialog.Builder(this).create()
                    alertDialog.setTitle("Important Notice")
                    alertDialog.setMessage("Cover images and issue downloads may be affected on devices running Android 9 without Google's March security updates to Android.\n\nThis problem has been fixed in the most recent updates to Android 9, but $phoneMake has not rolled out these fixes to your device. We are developing our own workaround which may take a few weeks.\n\nIf you experience any problems with the downloading of covers or issues before these fixes are rolled out to your device, please restart your device, and contact support if this persists.")
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEUTRAL, "OK",
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    )
                    alertDialog.show()
                    // The preference is stored as soon as the dialog is shown, not when it is
                    // dismissed, so the notice appears at most once even if the app closes while
                    // it is open.
                    DatabaseController(databaseService).setBooleanPreference("notifiedOfCleartextBug", true)
                }

            }
        }
    }

    /**
     * Lists in the debug logs any products that are missing prices stored in the local database.
     */
    private fun checkIssuePrices() {
        Log.i(TAG, "Checking missing prices...")

        // A product counts as missing a price when its priceTag is null, empty or only whitespace.
        val products = DatabaseController(databaseService).getProducts().filter { valueToCheck ->
            valueToCheck.priceTag == null || valueToCheck.priceTag!!.isBlank()
        }

        for (product in products) {
            Log.w(TAG, "- ${product.productSku} (${product.productFriendlyName}) is" +
                    " missing a price tag.")
        }

        // The snackbar is shown even when the count is zero, so every check gives visible
        // feedback.
        showSnackbar("${products.size} missing prices")
    }

    /***
     * this method will allow forcing a crash
     */
    private fun crash(){
        // Ends the process through the Crashlytics crash call.
        Crashlytics.getInstance().crash()
    }

    private fun downloadIssue(intent: Intent) {
        val issueId = intent.getStringExtra("issueId")
        if (issueId != null) {
            // The download is queued only when connected; otherwise a popup explains why nothing
            // was queued.
            if (ConnectivityChecker.isConnected(applicationContext)) {
                this.issueDownloadManager.queueIssueDownload(this, issueId, false)
            } else {
                // Show no Internet connection
                val content = getString(R.string.no_internet_connection_download_issue_reason)

                showPopup("No Internet Connection", content, "OK")
            }
        }
    }

    /**
     * When the database is deleted, the process exits so that the next launch creates a new
     * database.
     */
    private fun dropDatabase() {
        // Delete the DB using the application context
        val dbDeleted = DatabaseController(databaseService).dropDatabase(applicationContext)

        // The snackbar needs the root content view. If that view is missing, nothing happens, and
        // the process does not exit even when deletion succeeded.
        findViewById<View>(android.R.id.content)?.let { rootView ->
            if (dbDeleted) {
                // Exit, allowing Realm instance to recreate db next time
                System.exit(0)
            } else {
                Snackbar.make(rootView, "Realm DB not deleted. Database connections are" +
                        " probably still open", Snackbar.LENGTH_LONG)
                        .show()
            }
        }
    }

    /**
     * Handles a null bundle, such as savedInstanceState on first creation, by returning
     * defaultValue; with a bundle, a missing key also yields defaultValue.
     */
    private fun Bundle?.getBooleanSafely(key: String, defaultValue: Boolean): Boolean {
        return this?.getBoolean(key, defaultValue) ?: defaultValue
    }

    /**
     * Adds up priceMicros for each issue that has a SKU and turns the total into whole currency
     * units. An issue with no SKU, or with no stored product, adds 0, so an empty list gives 0.
     */
    private fun getTotalIssuePrice(issues:List<Issue>): BigDecimal {
        var total = BigDecimal.ZERO
        issues.forEach {
            if (it.productSku != null) {
                val dbProduct = DatabaseController(databaseService).getProduct(it.productSku!!)
                total = total.add(BigDecimal.valueOf(dbProduct?.priceMicros ?: 0L))
            }
        }
        // Micros become units here, e.g. 2,990,000 + 4,490,000 = 7,480,000 micros, giving 7.48.
        // Dividing by a power of ten always ends in a finite decimal, so this exact divide never
        // throws.
        total = total.divide(BigDecimal(1000000))
        return total
    }

    /**
     * Records the requested index through setHistoricTab before checking the pager, so the request
     * is kept even when no pages exist yet.
     */
    private fun goToTab(i:Int){
        // If we need to go to a different tab later, remember what the tab is going to be
        setHistoricTab(i)

        if(findViewById<CustomViewPager>(R.id.storefront_view_pager).childCount == 0){
            Log.e(TAG, "Tabs list size is zero. Changing historic tab")
        }else {
            Log.d(
                TAG,
                "Going to tab $i (there are ${findViewById<CustomViewPager>(R.id.storefront_view_pager).childCount} tabs right now...)"
            )
            // Clamps the index into 0..childCount-1. With 3 children, goToTab(5) goes to 2 and
            // goToTab(-1) goes to 0.
            val index = i.coerceAtLeast(0).coerceAtMost(findViewById<CustomViewPager>(R.id.storefront_view_pager).childCount-1)
            if (index != i) {
                Log.v(TAG, "- Actually going to $index")
            }
            findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem = index
        }
    }

    /**
     * Reads two independent boolean extras, each false when absent, so one intent can both thank
     * the user and remove the option.
     */
    private fun handleDataCaptureAction(intent:Intent) {
        val dataCaptureSent = intent.getBooleanExtra("datacaptureSent", false)
        if(dataCaptureSent){
            showSnackbar("Thank you")
        }
        val dataCapturePermanentlyDisable = intent.getBooleanExtra("dataCapturePermanentlyDisable", false)
        if (dataCapturePermanentlyDisable) {
            removeDataCaptureOption()
        }
    }

    /**
     * Returns true when the tap was handled. A non-empty adaptDeepLink wins and returns true even
     * if the mapper yields no intent. Otherwise, "buy" or "specialbuy" with a non-empty link
     * broadcasts a single purchase, "subscribePage" asks for the "Subscribe" tab, and any other
     * action, including null, returns false.
     */
    private fun handleFooterOrCarouselTap(link: String?, action: String?, adaptDeepLink: String?): Boolean {
        val intentMapper = UriIntentMapper(applicationContext, IntentHelper())
        if (adaptDeepLink != null && adaptDeepLink.isNotEmpty()) {
            intentMapper.createStorefrontIntent(Uri.parse(adaptDeepLink))?.let { intent ->
                startActivity(intent)
            }
            return true
        }

        when (action) {
            "buy", "specialbuy" -> {
                if (link != null && link.isNotEmpty()){
                    val intent = Intent("purchaseSingle")
                    intent.putExtra("issueLegacyId", link)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    return true
                }
            }
            "subscribePage" -> {
                val intent = Intent("switchTab")
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                return true
            }
            else -> return false
        }
        // Reached only for a buy action whose link is null or empty.
        return false
    }

    private fun insertMenuItems(navMenu: NavigationView) {
        for (dynamicScreen in DatabaseController(databaseService).getDynamicScreens()) {
            // Every item gets group 0, id 0 and order 25, so the items cannot be told apart by id,
            // which is why openDynamicScreen(MenuItem) looks screens up by title.
            navMenu.menu.add(0, 0, 25, dynamicScreen.menuString)
                .setIcon(R.drawable.ic_mat_star)
        }
    }

    private fun invalidateLatestIssue() {
        val intent = Intent("invalidateLatestIssueOnCurrentScreen")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * The handled/not-handled result is discarded here, as it is in onFooterTap.
     */
    private fun onCarouselTap(link: String?, action: String?, adaptDeepLink: String?) {
        handleFooterOrCarouselTap(link, action, adaptDeepLink)
    }

    /**
     * Does nothing when the "issueId" extra is missing or matches no stored issue. Otherwise it
     * opens issues that are owned and either DOWNLOADED or UPDATE_NEEDED, and shows the see-inside
     * view for all others.
     */
    private fun onCoverTap(intent: Intent) {
        val issueId = intent.getStringExtra("issueId")
        issueId?.let {
            DatabaseController(databaseService).getIssue(it)?.let { issue ->
                // Owned and downloaded
                if (issue.owned && listOf(Issue.DownloadStatus.DOWNLOADED, Issue.DownloadStatus.UPDATE_NEEDED).contains(issue.downloadStatus)) {
                    openIssue(it)
                } else {
                    seeInsideIssue(it)
                }
            }
        }
    }

    private fun onFinishReadingFeed(hasChanges:Boolean) {
        Log.d(TAG, "Finished reading feed")
        // The tab list is refreshed before the broadcasts below, so receivers react to the updated
        // tabs.
        refreshTabList(hasChanges)

        // A changed feed triggers a full "onFeedRefresh"; an unchanged one only asks for
        // "refreshWebViews". Both carry the caller's class and method name.
        if (hasChanges) {
            Intent().apply {
                action = "onFeedRefresh"
                putExtra("calling_class", StorefrontActivity::class.java.simpleName)
                putExtra("calling_method", "onFinishReadingFeed")
            }.also { intent ->
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(intent)
            }
        } else {
            Intent().apply {
                action = "refreshWebViews"
                putExtra("calling_class", StorefrontActivity::class.java.simpleName)
                putExtra("calling_method", "onFinishReadingFeed")
            }.also { intent ->
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(intent)
            }
        }
        purchaserHelper.refreshSkuDetails()
        findViewById<CustomSwipeLayout>(R.id.sl_swipe).isRefreshing = false
    }

    private fun onFooterTap(link: String?, action: String?, adaptDeepLink: String?) {
        // Reads the title of the visible tab for the analytics property keyed 7; this throws if
        // the pager's position is outside tabsList.
        var defaultPage = tabsList[findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem]

        val properties = mapOf(
            Pair(7, defaultPage.title)
        )

        FabricEventLogger.getInstance(applicationContext)
            .logAction("Component - Bottom banner", "Banner tapped", link, properties)

        handleFooterOrCarouselTap(link, action, adaptDeepLink)
    }

    /**
     * Matches on external_id, unlike onCoverTap, and opens directly only for DOWNLOADED, so an
     * issue needing an update goes to see-inside. The internal id is passed on.
     */
    private fun onIssueDeeplinkOpen(issueId: String, page: Int? = null) {
        DatabaseController(databaseService).getIssue(id = issueId)?.let {
            // Owned and downloaded
            if (it.owned && it.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                openIssue(it.id, page)
            } else {
                // See inside
                seeInsideIssue(it.id)
            }
        }
    }

    private fun onNoConnectionBroadcast() {
        // The flag is raised before the popup appears and cleared only when the popup is
        // dismissed.
        showingNoConnectionDialog = true
        showPopup("No Internet Connection", "Please make sure you have an active internet connection. Downloads will resume once connection is restored." , "Close").setOnDismissListener {
            // Set connection flags etc.
            Log.i(TAG, "No longer showing no connection dialog")
            showingNoConnectionDialog = false
        }
    }

    private fun onNoWifiBroadcast() {
        showingNoWifiDialog = true
        showPopup("No WiFi Connection", "Please make sure you have an active WiFi connection. Downloads will resume once connection is restored." , "Close").setOnDismissListener {
            // Set connection flags etc.
            Log.i(TAG, "No longer showing no wifi dialog")
            showingNoWifiDialog = false
        }
    }

    private fun onRefreshFailure() {
        // Stops the pull-to-refresh spinner first so it does not keep spinning behind the popup.
        findViewById<CustomSwipeLayout>(R.id.sl_swipe).isRefreshing = false
        showPopup("No Internet Connection",
            "To pull down the latest issues and offers, please make sure you have an internet connection.",
            "OK"
        )
    }

    private fun onSubscriptionStatusModified(subscriptionStatus:Boolean, subscribedSince:Long?){
        val oldValue = isActivelySubscribed
        isActivelySubscribed = subscriptionStatus
        // The field and the "lastSubscriptionStatus" preference are written before the early
        // return, so they are stored even when nothing changed.
        DatabaseController(databaseService).setBooleanPreference("lastSubscriptionStatus", subscriptionStatus)

        // Lets not react to nothing
        if(subscriptionStatus==oldValue){
           return
        }

        setupFooter(subscriptionStatus)

        if(subscriptionStatus){
            // This person is a subscriber - we want to see what the subscribed since date is
            val since = if (subscribedSince != null) subscribedSince * 1000 else 0L
            val resultdate = Date(since)
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            Log.i(TAG, "Subscription modified: Subscriber since ${sdf.format(resultdate)}")
            // We need to remove the subscribe tab...
            val newList = tabsList.filterNot { tab -> tab.title.lowercase(Locale.getDefault())== "subscribe" }
            // THEN let's see if it used to contain it
            if(newList.count() != tabsList.count()){
                Log.v(TAG, "Removing subs tab and refreshing tab list")
                tabsList = newList
                refreshSubscribeTabNumber(newList)
                historicTabIndex = 0 // Take them to the first tab
                refreshTabList()
            }
        }else{
            // This person is not a subscriber - show the subscribe tab once again
            Log.i(TAG, "Subscription modified: Not a subscriber")
            // Reloads the full tab list from the database instead of re-inserting the subscribe
            // tab, so the stored tab order is restored.
            val tabs = DatabaseController(databaseService).getStorefrontTabs()
            tabsList = tabs
            refreshSubscribeTabNumber(tabs)
            refreshTabList()
        }
    }

    private fun openDownloadedIssuesScreen() {
        val myIntent = Intent(this@StorefrontActivity, DownloadedIssuesActivity::class.java)
        // Started for a result with request code ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES, which the
        // returned result carries.
        this@StorefrontActivity.startActivityForResult(myIntent, ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES)
    }

    private fun openDynamicScreen(intent: Intent) {
        // Resolves the screen from the "dynamicScreenID" extra; a missing or null extra does
        // nothing.
        if(intent.hasExtra("dynamicScreenID")){
            val dynamicScreenID = intent.getStringExtra("dynamicScreenID")
            dynamicScreenID?.let{
                openDynamicScreen(it)
            }
        }
    }

    private fun openDynamicScreen(item:MenuItem) {
        // Matches by menu title because all inserted menu items share id 0. Only "library" is
        // opened; any other screen shows a snackbar.
        DatabaseController(databaseService).getDynamicScreenForMenuTitle(item.title.toString())?.let{
            //pick the right screen
            when (val id = it.id) {
                "library" -> {
                    openSubsOnlyScreen(it)
                }
                else -> {
                    showSnackbar("We don't currently support opening '$id' from the menu screen")
                }
            }
        }

    }

    private fun openDynamicScreen(s: String) {
        val dynamicScreens = DatabaseController(databaseService).getDynamicScreens()

        // An empty list logs a warning; a non-empty list with no matching id silently does
        // nothing.
        if(dynamicScreens.isEmpty()){
            Log.w(TAG, "No dynamic screens to show")
            return
        }

        val targetScreen = dynamicScreens.firstOrNull { it.id == s }

        targetScreen?.let {
            when (val id = it.id) {
                "library" -> {
                    openSubsOnlyScreen(it)
                }
                else -> {
                    showSnackbar("We don't currently support opening '$id' from the menu screen")
                }
            }
        }
    }

    /**
     * Checks run in order: legacy record, issue record, directory, then content object. Any null
     * ends the method without launching anything. A non-null desiredPage takes precedence over the
     * stored last-opened page.
     */
    internal fun openIssue(issueId: String, desiredPage: Int? = null) {
        Log.d(TAG, "Opening issue $issueId")
        val legacyIssue:LegacyPdfIssue? = DatabaseController(databaseService).getLegacyIssue(issueId)

        // Bail early if we cannot immediately get DB entries
        if (legacyIssue == null) {
            Log.e(TAG, "Legacy issue from issue ID was null")
            return
        }

        val launchedIssue = DatabaseController(databaseService).getIssue(issueId)
        if (launchedIssue == null) {
            Log.e(TAG, "Issue from issue ID was null")
            return
        }

        currentlyOpenIssueId = launchedIssue.id

        val issueDirectory = launchedIssue.legacyRootDirectory?.path
        if (issueDirectory == null) {
            Log.e(TAG, "Issue directory from issue was null")
            return
        }

        // The stored directory is relative; this resolves it to a full path under the issues
        // directory, whichever storage area holds the files.
        val absoluteFilePath = IssueDownloadManager.getStorageAreaAmbivalentFilePath(
            applicationContext,
            IssueDownloadManager.ISSUES_DIRECTORY_NAME,
            issueDirectory
        )

        val parcelableIssue = legacyIssue.toParcelableIssue(absoluteFilePath)

        // A null legacyIssueId becomes 0; a value of "1234" becomes 1234L.
        parcelableIssue.issueId = (launchedIssue.legacyIssueId ?: "0").toLong()

        val contentObject = DatabaseController(databaseService).getContentObject(issueId)
        // Without a content object, neither the view event nor the reader launch happens, and
        // unlike the earlier exits nothing is logged.
        if (contentObject != null) {
            FabricEventLogger.getInstance(applicationContext)
                .logIssueView(contentObject, launchedIssue)
            // Page priority is the explicit page, then the last opened page, then 0. For example,
            // with desiredPage null and lastOpenedPage 12, page 12 opens.
            val pageToOpen:Int = desiredPage?: launchedIssue.lastOpenedPage ?: 0

            Log.i(TAG, "- Page to open will be $pageToOpen")
            val intent = Intent(this@StorefrontActivity, RendererActivity::class.java)
            // The issue and the page travel as extras under these namespaced keys.
            intent.putExtra("com.alrefen.imcreader.ORM_ISSUE", parcelableIssue)
            intent.putExtra("com.alrefen.imcreader.ISSUE_PAGE", pageToOpen)
            startActivity(intent)
        }
    }

    private fun openManageAccount() {
        val resources = this.resources
        // Compares a string resource with the literal "enabled". Any other value, including a
        // different letter case, sends the user to the login screen instead of account management.
        if(resources.getString(R.string.show_content_without_login) == "enabled")
            // Request code ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT identifies this launch when its
            // result comes back.
            startActivityForResult(Intent(this@StorefrontActivity, ManageAccountActivity::class.java),ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT)
        else
            startActivity(Intent(this@StorefrontActivity, LogInActivity::class.java))
    }

    private fun openPermissionsSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Builds a package URI for this app so the system settings page opens on its own details
        // screen, where its permissions can be changed.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun openSimpleWebViewActivity(url: String, clearCookies: Boolean = false) {
        val applicationContext = applicationContext
        val intent = Intent(applicationContext, SimpleWebViewActivity::class.java)
        // Extras are sent under the keys "url" and "clearCookie"; clearCookies defaults to false.
        intent.putExtra("url", url)
        intent.putExtra("clearCookie", clearCookies)
        startActivity(intent)
    }

    /**
     * When Subscriber Only content is accessed, display alternative content
     */
    private fun openSubsOnlyScreen(thisDynamicScreen: DynamicScreen) {
        // Three outcomes are possible: a subscriber with a Flex ID gets the content, a subscriber
        // without one gets a waiting dialog, and anyone else is offered a switch to the Subscribe
        // tab.
        if(isActivelySubscribed){
            if(FlexHelper().hasFlexId(applicationContext)){
                val dynamicJson = thisDynamicScreen.screenJson
                val intent = Intent(applicationContext, SubscriberOnlyContentActivity::class.java)
                // The screen JSON crosses to the new activity as a string, so it has to be parsed
                // again on arrival.
                intent.putExtra("dynamicJson", dynamicJson.toString())
                startActivity(intent)
            } else {
                // Not yet proven subscription via FlexID
                Log.d(TAG, "User subscribed but app does not have a Flex ID yet")
                val alert = AlertDialog.Builder(this@StorefrontActivity)
                alert.setTitle(getString(R.string.subscriber_only_content_verifying_title))
                alert.setMessage(getString(R.string.subscriber_only_content_verifying_message))
                alert.setPositiveButton(getString(R.string.subscriber_only_content_verifying_dismiss)) { dialog, _ ->
                    dialog.dismiss()
                }
                alert.create().show()
            }
        } else{
            
            // Show alert dialog saying that they need to subscribe
            // Show positive button saying Subscribe and negative button to cancel
            Log.d(TAG, "User not subscribed, showing Subscriber Only Content popup")
            val alert = AlertDialog.Builder(this@StorefrontActivity)
            alert.setTitle(getString(R.string.subscriber_only_content_not_allowed_popup_title))
            alert.setMessage(getString(R.string.subscriber_only_content_not_allowed_popup_message))
            alert.setPositiveButton(getString(R.string.subscriber_only_content_not_allowed_popup_positive)) { dialog, _ ->
                val intent = Intent()
                // The tab switch is requested by a local broadcast with action "switchTab" and the
                // literal title "Subscribe", not through subscribeTabNumber, so it depends on a
                // receiver that matches tabs by title.
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                dialog.dismiss()
            }
            alert.setNegativeButton(getString(R.string.subscriber_only_content_not_allowed_popup_negative)) { dialog, _ ->
                dialog.dismiss()
            }
            alert.create().show()
        }
    }

    private fun openUrbanAirshipInbox() {
        FabricEventLogger.getInstance(applicationContext).logScreenView("Urban Airship Inbox")
        // The screen view is logged first, then the inbox activity starts through the shared
        // UAirship instance.
        UAirship.shared().inbox.startInboxActivity()
    }

    private fun overrideBackButtonAndSwitchTab(desiredTabIndex: Int) {
        Log.i(TAG, "Setting up a back button override")

        // The callback is enabled when created, so the next back press is consumed. It moves to
        // desiredTabIndex and then disables itself, letting later presses fall through to the
        // normal handling.
        activeBackButtonCallback = object: OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                Log.i(TAG, "Back button override")
                goToTab(desiredTabIndex)
                this.isEnabled = false
            }
        }

        // Registered against this activity's lifecycle; the dispatcher gives priority to the most
        // recently added enabled callback.
        onBackPressedDispatcher.addCallback(this@StorefrontActivity, activeBackButtonCallback!!)
    }

    private fun parseThirdPartyOffer(intent: Intent) {
        val thirdPartyCode = intent.getStringExtra("thirdPartyCode")

        // A missing code is only logged, and no offer is shown.
        if(thirdPartyCode == null) {
            Log.e(TAG, "Cannot parse third party offer: No offer code in intent")
            return
        }

        showThirdPartyOffer(thirdPartyCode)
    }

    /**
     * Find and store the tab number for subscribing
     */
    private fun refreshSubscribeTabNumber (tl: List<StorefrontTab>) {
        // Reset first so that a list with no SUBSCRIBE tab leaves null instead of a stale index.
        subscribeTabNumber = null
        // With SUBSCRIBE only at position 2 of four tabs, the counter reaches 2 at the match and
        // stores 2.
        var tabCountForSubscribeTab = 0
        for(t in tabsList) {
            if(t.displayType == StorefrontTabDisplayType.SUBSCRIBE) {
                subscribeTabNumber = tabCountForSubscribeTab
            }
            tabCountForSubscribeTab++
        }
    }

    /**
     * Rebuild the tabs if they no longer match tabsList, then return to the previous tab
     */
    private fun refreshTabList(forceRefresh: Boolean = false) {
        // Captured before the layout is touched, so a rebuild cannot change which tab is restored.
        val desiredTabIndex = historicTabIndex
        val tabLayout = findViewById<TabLayout>(R.id.storefront_tab_layout)
        Log.i(TAG, "Refreshing tab list...")

        var needToRefresh:Boolean = forceRefresh
        if(!needToRefresh) {
            // A difference in count alone triggers a rebuild. The label loop below only runs when
            // the counts match, which keeps tabsList[i] in range.
            needToRefresh = !(tabLayout.tabCount == tabsList.size)

            // If that hasn't caught a change, check content of tab labels
            if(!needToRefresh) {
                for (i:Int in 0 until tabLayout.tabCount) {
                    val labelInStoredLayout = tabLayout.getTabAt(i)?.text
                    // Compares the tab's CharSequence text with the stored title; any mismatch
                    // flags a rebuild.
                    if (labelInStoredLayout != tabsList[i].title)
                        needToRefresh = true
                }
            }
        }

        if (needToRefresh) {
            // prepare the TabLayout and ViewPager
            tabLayout.removeAllTabs()
            for(guiTab in tabsList) {
                tabLayout.addTab(tabLayout.newTab().setText(guiTab.title))
            }

            val pager = findViewById<CustomViewPager>(R.id.storefront_view_pager)
            // This cast throws if the pager's adapter is not a StorefrontPagerAdapter.
            val tabAdapter = (pager.adapter as StorefrontPagerAdapter)
            tabAdapter.changeDataset(tabsList)

            tabLayout.isSelected = true
        } else {
            Log.e(TAG, "No need to refresh tabs")
        }

        // Runs whether or not a rebuild happened, so the previous tab is reselected in both cases.
        goToTab(desiredTabIndex)
    }

    /**
     * Disable a previously declared OnBackPressedCallback
     */
    private fun removeActiveBackButtonCallbacks(){
        // The callback is disabled rather than removed, so it stays registered but inactive; a
        // null field means none was ever set up.
        if(activeBackButtonCallback != null) {
            if(activeBackButtonCallback!!.isEnabled) {
                Log.i(TAG, "Removed back button callback")
                activeBackButtonCallback!!.isEnabled = false
            } else {
                Log.i(TAG, "Back button callback already disabled")
            }
        }
    }

    /**
     * Hide the promotions option in the side menu
     */
    private fun removeDataCaptureOption() {
        // Every step is null-safe, so a missing drawer, view or menu item leaves the menu
        // unchanged.
        mDrawerLayout?.findViewById<NavigationView>(com.dorvifen.bbchistorymag.R.id.nav_view)?.menu?.findItem(R.id.drawer_promotions)?.isVisible = false
    }

    private fun requestDatabaseDump() {
        // Check if the Storage permission has been granted
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // If permission is already granted, the dump runs at once; otherwise this call ends after
        // asking for permission.
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.v(TAG, "Should show request permission rationale")
                requestExternalStoragePermission()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Permissions.WRITE_EXTERNAL_STORAGE_REQUEST_FOR_DATABASE_DUMP)
            }
        } else {
            DatabaseController(databaseService).dumpDatabase(applicationContext)
        }
    }

    private fun requestExternalStoragePermission() {
        Log.d(TAG,"Displaying external permission rationale to provide additional context.")

        val rootLayout = findViewById<View>(android.R.id.content)
        // The indefinite snackbar stays until its action is tapped or it is dismissed; the action
        // repeats the request with the same code,
        // Permissions.WRITE_EXTERNAL_STORAGE_REQUEST_FOR_DATABASE_DUMP, used by the direct request.
        Snackbar.make(rootLayout, R.string.permission_rationale_external_storage,
            Snackbar.LENGTH_INDEFINITE).setAction(R.string.dialog_settings_ok) {
            // Request the permission
            ActivityCompat.requestPermissions(this@StorefrontActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Permissions.WRITE_EXTERNAL_STORAGE_REQUEST_FOR_DATABASE_DUMP) }.show()
    }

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
                else -> {}
            }
        }



        // The flags are never reset here, so every later call after both have loaded runs this
        // block again.
        if (inAppPurchasePricesLoaded && subscriptionPricesLoaded) {
            deepLinkLoadingDialog?.dismiss()

            // Queued intents are replayed in the order they were added, then dropped.
            for (intent in intentsToProcessAfterPrices) {
                handleIntent(intent)
            }
            intentsToProcessAfterPrices.clear()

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
                    intent?.let { startActivity(it) }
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
     * ACTIVITY_REQUEST_CODE_SEE_INSIDE identifies this launch when its result returns.
     */
    private fun seeInsideIssue(issueId: String) {
        Log.d(TAG, "Opening see inside for issue $issueId")
        val seeInsideIntent = Intent(this, SeeInsideActivity::class.java)
        seeInsideIntent.putExtra("issueId", issueId)
        seeInsideIntent.putExtra("isSubscriber", isActivelySubscribed)
        startActivityForResult(seeInsideIntent, ACTIVITY_REQUEST_CODE_SEE_INSIDE)
    }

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
                        "retryIssueUpdate",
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

    /**
     * Picks and shows one footer banner, or hides the banner view and sets footerDisabled when
     * there are no items. Subscribers never see items whose action is "subscribePage".
     */
    private fun setupFooter(subscriptionStatus: Boolean) {
        val footerList: List<FooterItem>
        if (subscriptionStatus)
            footerList = DatabaseController(databaseService).getFooterItems()
                .filterNot { it.action == "subscribePage" }
        else footerList = DatabaseController(databaseService).getFooterItems()

        //Empty footer list means we don't have a footer to show, just disable
        if(footerList.isEmpty()) {
            // Safe calls allow for a layout without the banner view.
            findViewById<ImageView>(R.id.bottom_banner)?.visibility = View.GONE
            footerDisabled = true
        }
        else {
            footerDisabled = false
            findViewById<ImageView>(R.id.bottom_banner)?.visibility = View.VISIBLE

            // random() is safe here because the list was checked to be non-empty.
            val thisFooter = footerList.random()
            // The mask keeps only the screen size bits of screenLayout.
            val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            // 0 is treated as a phone and 1 as a tablet; unknown sizes count as phones.
            var imageSize = when (screenLayout) {
                //Phone
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> 0
                Configuration.SCREENLAYOUT_SIZE_SMALL -> 0
                //Tablet
                Configuration.SCREENLAYOUT_SIZE_LARGE -> 1
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> 1
                else -> 0
            }
            val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // isInMultiWindowMode exists only from API 24 (N), so older devices report false.
            val isInMultiWindowMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) this@StorefrontActivity.isInMultiWindowMode
                else false

            // A phone in landscape and not in multi-window prefers filePath; a phone in portrait
            // or multi-window prefers filePathMobile; a tablet always prefers filePath. Each
            // choice falls back to the other path when its preferred one is empty.
            val imageUrl = when(imageSize) {
                0 ->
                    if (!isPortrait && !isInMultiWindowMode) {
                        if(thisFooter.filePath.isNotEmpty()) thisFooter.filePath
                        else thisFooter.filePathMobile
                    }
                    else {
                        if(thisFooter.filePathMobile.isNotEmpty()) thisFooter.filePathMobile
                        else thisFooter.filePath
                    }
                else ->
                    if(thisFooter.filePath.isNotEmpty()) thisFooter.filePath
                    else thisFooter.filePathMobile
            }

            val imageView = findViewById<ImageView>(R.id.bottom_banner)
            // Glide loads the image asynchronously into the view.
            Glide.with(imageView.context).load(imageUrl).into(imageView)

            // The tap is not handled here. It is sent as a local "footerTap" broadcast carrying
            // the banner's action, link and adapt deep link.
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val i = Intent("footerTap")
                    i.putExtra("mediaAction", thisFooter.action)
                    i.putExtra("mediaLink", thisFooter.link)
                    i.putExtra("mediaAdaptDeepLink", thisFooter.adaptDeepLink)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
                }
            })

            // Reading the lateinit property throws if setupTabs has not yet assigned it.
            val tabsList = tabsList
            // Indexes tabsList with the pager position, which assumes the pager and the list hold
            // the same tabs.
            val title = tabsList[findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem].title
            footerLink = thisFooter.link
            // The current tab title is sent as a custom analytics property under key 7.
            val props = mapOf(7 to title)
            FabricEventLogger.getInstance(applicationContext)
                .logAction(
                    "Component - Bottom banner",
                    "Banner viewed",
                    footerLink,
                    props
                )
        }

    }

    /**
     * Rebuilds the tab bar and pager from the database, wires their listeners, restores the last
     * tab and then sets up the footer.
     */
    private fun setupTabs() {
        Log.v(TAG, "Setting up tabs...")
        val list = DatabaseController(databaseService).getStorefrontTabs()
        // The match on "subscribe" ignores case because the title is lowercased first.
        tabsList = if(isActivelySubscribed) {
            list.filterNot {
                it.title.lowercase(Locale.getDefault()) == "subscribe"
            }
        }
        else list
        //Rebuilding list - need to refresh subscribe tab number
        refreshSubscribeTabNumber(tabsList)
        val tabLayout = findViewById<TabLayout>(R.id.storefront_tab_layout)
        val viewPager = findViewById<CustomViewPager>(R.id.storefront_view_pager)
        // On a rebuild, this clears the old tabs and pager views before the new ones are added.
        if(tabLayout.childCount > 0) {
            tabLayout.removeAllTabs()
            viewPager.removeAllViews()
        }

        for(tab: StorefrontTab in tabsList) {
            tabLayout.addTab(tabLayout.newTab().setText(tab.title))
        }

        // A value of -1 is coerced to 0, so the first tab is used when none was recorded.
        setHistoricTab(historicTabIndex.coerceIn(0, tabsList.size))

        // Refresh feeds and purchases on swipe
        val swipeRefreshLayout = findViewById<CustomSwipeLayout>(com.dorvifen.bbchistorymag.R.id.sl_swipe)
        // The true argument is passed through to readFeeds. Purchases and subscriptions are
        // refreshed in the same gesture.
        swipeRefreshLayout.setOnRefreshListener {
            Log.d(TAG, "Refreshing from swipe...")
            feedManager.readFeeds(applicationContext, true)

            purchaserHelper.updatePurchasesAndSubscriptions()
        }


        val urlString = getString(R.string.more_from_us_url)
        val moreFromUsUrl = Companion.mutateMoreFromUsUrl(urlString)
        viewPager.adapter =
            StorefrontPagerAdapter(
                supportFragmentManager,
                tabsList,
                moreFromUsUrl
        )
        // Setting the limit to the tab count keeps every page alive rather than recreating pages
        // on swipe.
        viewPager.offscreenPageLimit = tabsList.size
        viewPager.addOnPageChangeListener(object: TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            override fun onPageScrollStateChanged(state: Int) {
                // Swipe-to-refresh is enabled only while the pager is idle, so a horizontal page
                // drag cannot also trigger a refresh.
                super.onPageScrollStateChanged(state)
                // Enable/disable the refresh icon on swipe feature when the user scrolls between or off pages
                swipeRefreshLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Does nothing once the footer is disabled or the banner view is absent.
                if(!footerDisabled && findViewById<ImageView>(R.id.bottom_banner) != null) {
                    if(subscribeTabNumber == null) checkFooter(true)
                    else {
                        // With subscribeTabNumber 2, position 2 at offset 0.3 and position 1 at
                        // offset 0.7 both hide the footer, while position 1 at offset 0.3 shows
                        // it. The footer is hidden whenever the subscribe page fills more than
                        // half the screen.
                        val hideFooter =
                            position == subscribeTabNumber && positionOffset < 0.5 ||
                                position == subscribeTabNumber!!.minus(1) && positionOffset > 0.5

                        checkFooter(!hideFooter)
                    }
                }
            }

            // Clears the active back-button callbacks, warns when the subscribe tab is opened
            // offline, and records the index so a rebuild can restore it.
            override fun onPageSelected(position: Int) {
                Log.e(TAG, "OnPageSelected: " + position)
                super.onPageSelected(position)
                removeActiveBackButtonCallbacks()

                val currentTab = tabsList[position]
                if (currentTab.displayType == StorefrontTabDisplayType.SUBSCRIBE
                    && !ConnectivityChecker.isConnected(this@StorefrontActivity))
                {
                    // Asks a receiver of the local "noInternetPopup" broadcast to show the popup,
                    // passing the generic no-connection reason.
                    val i = Intent()
                    i.action = "noInternetPopup"
                    i.putExtra("noInternetPopupReason",
                        this@StorefrontActivity.getString(R.string.no_internet_connection_generic_reason))
                    LocalBroadcastManager.getInstance(this@StorefrontActivity).sendBroadcast(i)
                }
                setHistoricTab(position)
            }
        })
        // Tapping a tab moves the pager to it and logs both a tab tap and a screen view.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                //FABRIC - Logging tab bar tap
                val tabName = tab.text?.toString()
                FabricEventLogger.getInstance(applicationContext)
                    .logAction(
                        "Component - Tab bar",
                        "Tab tapped",
                        tabName
                    )

                FabricEventLogger.getInstance(applicationContext)
                    .logScreenView(tabName ?: "Unknown tab")
                val currentTab = tabsList[tab.position]
                if (currentTab.displayType == StorefrontTabDisplayType.COVERGRID) {
                    // The carousel starts after CAROUSEL_DELAY_USER_ACTIVE (20 seconds) and then
                    // repeats every CAROUSEL_DELAY_USER_IDLE (10 seconds).
                    setupCarouselTimer(initialDelay = CAROUSEL_DELAY_USER_ACTIVE, repeatDelay = CAROUSEL_DELAY_USER_IDLE)
                } else {
                    carouselTimer?.cancel()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // Posting defers the restore until the tab layout has been processed, so goToTab runs
        // after the adapter and listeners are in place.
        tabLayout.post {
            if(historicTabIndex >= 0) {
                goToTab(historicTabIndex)
            }
        }
        // Runs last because setupFooter reads tabsList and the pager's current item, both of which
        // are set above.
        setupFooter(isActivelySubscribed)
    }

    /**
     * Lists the test bundles, marking those without a product or a price, so one can be chosen for
     * a test purchase.
     */
    private fun showBundleSelection() {
        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle("Choose bundle to test purchase")
            // bundleNames is built in the same order as this list, one entry per bundle, so the
            // tapped index `which` maps straight back into it.
            val bundles = listOf(IssueBundle.CYC, IssueBundle.BIB, IssueBundle.CYSE)
            val bundleNames = ArrayList<CharSequence>()
            for (bundle in bundles) {
                var bundleName = bundle.toString()
                val productForBundle = purchaserHelper.getProductForBundle(bundle, true)
                // When the product is null the safe calls give null, which is not in the list, so
                // no suffix is added. A SKU ending in ".allspecials2" gets " 2" appended to the
                // bundle's name.
                if (productForBundle?.productSku?.substringAfterLast(".") in listOf("allbackissues2", "allspecials2")) {
                    bundleName += " 2"
                }
                when {
                    // Bundles with no product or no price are still listed and selectable. Tapping
                    // one still calls purchaseBundle for that bundle.
                    productForBundle == null -> bundleNames.add("$bundleName (No product)")
                    productForBundle.priceTag == null -> bundleNames.add("$bundleName (No price)")
                    else -> bundleNames.add(bundleName)
                }
            }
            setItems(bundleNames.toTypedArray()) { _, which ->
                purchaserHelper.getProductForBundle(bundles[which], true)?.let { purchaserHelper.buyBundle(this@StorefrontActivity, it.productSku) }
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Offers the bundle: the dialog names how many issues it holds and its price, and its button
     * starts the bundle purchase. Without a bundle product a snackbar says the offer is unavailable.
     */
    internal fun showBundleDialog(bundle: IssueBundle) {
        val product = purchaserHelper.getProductForBundle(bundle, true)
        if (product == null) {
            showSnackbar("Sorry, this offer is not currently available")
            return
        }
        val issueCount = purchaserHelper.getIssuesForBundleOffer(bundle).size
        val intent = Intent("purchaseBundle").putExtra("sku", product.productSku)
        AlertDialog.Builder(this)
            .setTitle(product.productFriendlyName ?: bundle.toString())
            .setMessage("$issueCount issues for ${product.priceTag ?: "the listed price"}")
            .setPositiveButton("Buy") { _, _ -> BuyBundleFromIntentAction(Broadcasts, this, intent, Ref.BooleanRef()).invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .create().show()
    }

    private fun showDataCapture() {
        startActivity(Intent(applicationContext, DataCaptureActivity::class.java))
    }

    private fun showDeepLinkLoadingDialog() {
        if (deepLinkLoadingDialog == null) {
            val fm = supportFragmentManager
            deepLinkLoadingDialog = LoadingPricesFragment.newInstance()
            deepLinkLoadingDialog?.show(fm, "fragname")
        }
    }

    private fun showLowSpaceError(remaining: String) {
        // The dialog is created first and then configured, so the title, message and button are
        // set on the AlertDialog itself.
        AlertDialog.Builder(this).create().apply {
            setTitle("Low storage error")
            // remaining is inserted as given, so the caller must format the size text.
            setMessage(
                "Your device does not have enough storage space to download this issue.\nYou have " +
                        remaining +
                        " available on your device. Please make sure you have 250MB available to complete your download."
            )
            // The neutral button only closes the dialog.
            setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialogInterface, _ -> dialogInterface.dismiss() }
            show()
        }
    }

    private fun showLowSpaceWarning(remaining: String) {
        AlertDialog.Builder(this).create().apply {
            setTitle("Low storage warning")
            setMessage(
                "Your device is running low on space.\nYou have " + remaining +
                        " available.\nTo continue to enjoy our magazine issues, we recommend having at least 500MB of free space"
            )
            setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialogInterface, _ -> dialogInterface.dismiss() }
            show()
        }
    }

    /**
     * Shows a popup with a single button, dismissing any popup that is already showing.
     */
    fun showPopup(title: String, message: String, buttonText: String): Dialog {
        Log.d(TAG, "Showing $title popup")
        val builder = MaterialAlertDialogBuilder(this).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(buttonText) { dialogInterface, _ -> dialogInterface.dismiss() }
        }

        // The old popup is dismissed before the new one is created and shown.
        activeDialog?.dismiss()

        val dialog = builder.create().apply {
            show()
            // getButton is called after show() because the dialog's buttons exist only once it has
            // been shown.
            getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        }
        activeDialog = dialog
        return dialog
    }

    internal fun showSnackbar(s: String, length: Int = Snackbar.LENGTH_SHORT) {
        // If the content view cannot be found, no snackbar is shown.
        findViewById<View>(android.R.id.content)?.let { view ->
            val snackbar = Snackbar.make(view, s, length)
            // Indefinite snackbars need a way to be closed
            if (length == Snackbar.LENGTH_INDEFINITE) {
                snackbar.setAction(R.string.snackbar_dismiss) { snackbar.dismiss() }
            }
            snackbar.setActionTextColor(ContextCompat.getColor(snackbar.context, R.color.snackbarTextColour))
            snackbar.show()
        }
    }

    /**
     * Opens the third party offer for the given code. A loading fragment is shown while the matching
     * subscription product is looked up.
     */
    private fun showThirdPartyOffer(code: String) {
        val fm = supportFragmentManager

        val dialogFragment = LoadingBundlesDetailsFragment.newInstance()
        // The loading fragment appears before the subscription check, so every branch below has to
        // dismiss it.
        dialogFragment.show(fm, "fragname")

        if (isActivelySubscribed) {
            val errorMessage = getString(R.string.third_party_offer_already_subscribed_error)
            showSnackbar(errorMessage, Snackbar.LENGTH_SHORT)
            dialogFragment.dismiss()
        } else {
            // The product lookup runs on a background thread, and each outcome dismisses the
            // loading fragment.
            thread {
                // The code must have a dot on both sides. For example, the code "abc" matches the
                // SKU "a.abc.b" but not "abc.b". The first matching subscription is used.
                val thirdPartyProduct = databaseService.getProducts().firstOrNull {
                    it.productType == PurchasableProductType.SUBSCRIPTION
                            && it.productSku.contains(".$code.")
                }

                // The checks run in order: no product, then no price tag, then no price in micros.
                // Only a product that passes all three opens the offer.
                if (thirdPartyProduct == null) {
                    showSnackbar("Sorry, this offer is not available")
                    dialogFragment.dismiss()
                } else if (thirdPartyProduct.priceTag == null) {
                    showSnackbar("Sorry, this offer is not currently available")
                    dialogFragment.dismiss()
                } else if (thirdPartyProduct.priceMicros == null) {
                    showSnackbar("Sorry, but this offer is not currently available")
                    dialogFragment.dismiss()
                } else {
                    ignorePurchasingSnackbars = true
                    Log.i(
                        TAG,
                        "Going to show $code third party offer. Price: " +
                                thirdPartyProduct.priceTag + "."
                    )
                    val thirdPartyActivityIntent = Intent(applicationContext, ThirdPartyOfferActivity::class.java)
                    // ThirdPartyOfferActivity receives the offer code under the extra key
                    // "thirdPartyCode".
                    thirdPartyActivityIntent.putExtra("thirdPartyCode", code)
                    startActivity(thirdPartyActivityIntent)
                    dialogFragment.dismiss()
                }
            }
        }
    }

    /**
     * Looks up the currently open issue and saves the given page as its last opened page.
     */
    private fun storeHistoricPage(portraitPageIndex: Int) {
        // Index 0 is accepted; only negative indices are rejected.
        if (portraitPageIndex < 0) {
            Log.e(TAG, "Could not store historic page; passed index was " + portraitPageIndex)
            return
        }
        if (currentlyOpenIssueId == null) {
            Log.e(TAG, "Could not store historic page; currently opened issue ID not known")
            return
        }

        // The issue is fetched, its lastOpenedPage is changed in memory, and the change is then
        // saved with updateIssue.
        val issueObjectFromId = DatabaseController(databaseService).getIssue(currentlyOpenIssueId!!)
        if (issueObjectFromId == null) {
            Log.e(
                TAG, "Could not store historic page; could not get issue object from " +
                        "issue ID of " + currentlyOpenIssueId
            )
            return
        } else {
            issueObjectFromId.lastOpenedPage = portraitPageIndex
            DatabaseController(databaseService).updateIssue(issueObjectFromId)
            Log.i(TAG, "Saved historic page ($portraitPageIndex) for issue.")
        }
    }

    /**
     * Method that allows the user to switch from one tab to a different tab, found by its title.
     */
    private fun switchTab(desiredTabTitle: String?) {
        Log.i(TAG, "Switching tab...")
        if (desiredTabTitle == null) {
            Log.e(TAG, "- Tab title parameter was null")
            return
        }

        val currentTabOpen = findViewById<View>(R.id.storefront_view_pager) as? CustomViewPager

        // If the pager view is missing or is not a CustomViewPager, the index falls back to -1 and
        // the method stops.
        val currentTabIndex: Int = currentTabOpen?.currentItem ?: -1
        if (currentTabIndex < 0) {
            Log.e(TAG, "- Could not get current tab index from storefront_view_pager")
            return
        }

        val tabLayout = findViewById<View>(R.id.storefront_tab_layout) as? TabLayout
        // A missing tab layout ends the method without a log message.
        if (tabLayout == null) {
            return
        }

        for ((indexIncrement, tab) in tabsList.withIndex()) {
            // Titles are compared without regard to case, using the default locale, so "more"
            // matches a tab titled "More".
            if (desiredTabTitle.toLowerCase(Locale.getDefault()) == tab.title.toLowerCase(Locale.getDefault())) {
                Log.v(
                    TAG, "- Going to " + desiredTabTitle +
                            " tab (index " + indexIncrement + ")"
                )
                // When the match is the current tab, only a warning is logged and the loop goes
                // on. If no other tab matches, the not-found warning is logged at the end.
                if (currentTabIndex == indexIncrement) {
                    Log.w(TAG, "- Same tab selected?")
                } else {
                    goToTab(indexIncrement)

                    // Override the back button when switching to a More or Subscribe tab
                    val toOverride = listOf(StorefrontTabDisplayType.MORE, StorefrontTabDisplayType.SUBSCRIBE)
                    // The display type of the target tab is checked, and
                    // overrideBackButtonAndSwitchTab receives the index of the tab the user came
                    // from.
                    if (tabsList[indexIncrement].displayType in toOverride) {
                        overrideBackButtonAndSwitchTab(currentTabIndex)
                    }

                    return
                }
            }
        }
        Log.w(TAG, "- Could not find tab with title of $desiredTabTitle")
    }

    /**
     * Posts a test notification.
     */
    private fun testNotification() {
        val mBuilder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the builder must name a notification channel, here "misc".
            mBuilder = Notification.Builder(this, "misc")
        } else {
            mBuilder = Notification.Builder(this)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setColor exists only from Lollipop onward, hence the version check.
            mBuilder.setColor(resources.getColor(R.color.primaryBrandColor))
        }

        mBuilder.setContentTitle("This is a test notification")
        mBuilder.setContentText("With some test content")
        mBuilder.setSmallIcon(R.drawable.ic_notification)

        // With auto cancel set, tapping the notification removes it.
        mBuilder.setAutoCancel(true)

        val notification = mBuilder.build()

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every call uses id 0, so a repeated test notification replaces the earlier one instead
        // of adding a new one.
        mNotificationManager.notify(0, notification)
    }

    private fun toggleSubsStatus() {
        val NOTIFY_SUBSCRIPTION_MODIFIED = "subscriptionModified"
        val i = Intent(NOTIFY_SUBSCRIPTION_MODIFIED)

        // The negation of the current status is saved under "lastSubscriptionStatus" and sent in
        // the broadcast, together with the current time in milliseconds as subscriberSince.
        DatabaseController(databaseService).setBooleanPreference("lastSubscriptionStatus", !isActivelySubscribed)

        i.putExtra("isActiveSubscriber", !isActivelySubscribed)
        i.putExtra("subscriberSince", System.currentTimeMillis())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
    }

    private fun tomMode() {
        // Every issue is marked owned and saved one by one, then a single "issueModified"
        // broadcast with no extras is sent.
        val allIssues = DatabaseController(databaseService).getIssues()
        for (issue in allIssues) {
            issue.owned = true
            DatabaseController(databaseService).updateIssue(issue)
        }

        val NOTIFY_ISSUE_STORE_MODIFIED = "issueModified"
        val i = Intent(NOTIFY_ISSUE_STORE_MODIFIED)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
    }

    private fun unlockAllIssues() {
        // Only available in the lma.themanager app
        if (BuildConfig.APPLICATION_ID != "lma.themanager") {
            Log.e(TAG, "Cannot unlock issue; feature not available in this app")
            return
        }

        // Every returned issue is marked owned and saved one at a time, and the snackbar reports
        // how many there were.
        val issues = DatabaseController(databaseService).getIssues(false)

        // Unlock all the issues and update the database object
        for (issue in issues) {
            issue.owned = true
            DatabaseController(databaseService).updateIssue(issue)
        }

        val message = getString(R.string.lma_all_issues_unlocked, issues.size)
        showSnackbar(message)

        // Update the data
        intent.action = "onFeedRefresh"
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun unlockIssue(issueIdentifier: String) {
        // Only available in the lma.themanager app
        if (BuildConfig.APPLICATION_ID != "lma.themanager") {
            Log.e(TAG, "Cannot unlock issue; feature not available in this app")
            return
        }

        // Find it based on SKU
        val matchString = issueIdentifier.lowercase(Locale.getDefault()).padStart(3, '0')
        val issue: Issue? = DatabaseController(RealmDatabaseService()).getIssues()
            .find { (it.productSku ?: "").endsWith(".$matchString") }

        if (issue == null) {
            Log.e(TAG, "Could not unlock issue; could not match SKU")
            return
        }

        // An issue that is already owned stops here, so no database write, snackbar or refresh
        // broadcast happens.
        if (issue.owned) {
            Log.i(TAG, "Already unlocked issue")
            return
        }

        // Unlock the issue and update the database object
        issue.owned = true
        DatabaseController(databaseService).updateIssue(issue)

        val contentObject: ContentObject? =
            DatabaseController(databaseService).getContentObject(issue.id)
        // Without a content object there is no title for the message, so the unlock is saved but
        // no snackbar or refresh is sent.
        if (contentObject == null) {
            return
        }

        val message = getString(R.string.lma_single_issue_unlocked, contentObject.title)
        showSnackbar(message)

        // Update the data
        intent.action = "onFeedRefresh"
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    internal fun unlockSpecialSubscription(alias: String) {
        // Only available in the lma.themanager app
        if (BuildConfig.APPLICATION_ID != "lma.themanager") {
            Log.e(TAG, "Cannot unlock subscription product; feature not available in this app")
            return
        }

        // The product is looked up by alias, and its productSku is what gets passed on to the
        // purchase flow.
        val product: PurchasableProduct? =
            DatabaseController(RealmDatabaseService()).getProduct(alias = alias)

        if (product == null) {
            Log.e(TAG, "Could not find subscription product; no matching SKU")
            return
        }

        // Continue only when connected
        val context = applicationContext
        if (ConnectivityChecker.isConnected(context)) {
            purchaserHelper.buySubscription(this, product.productSku)
        } else {
            showPopup(
                getString(R.string.no_internet_connection),
                getString(R.string.no_internet_connection_buy_subscription_reason),
                "OK"
            )
        }
    }

    internal fun updateIssue(intent: Intent) {
        // The "issueId" extra is the issue to fetch. When it is missing, nothing happens at all.
        val bundle = intent.getStringExtra("issueId")

        // Continue only when connected
        if (bundle != null) {
            val context = applicationContext
            if (ConnectivityChecker.isConnected(context)) {
                // The third argument is true on the online path and false on the offline "Read
                // Issue" path.
                issueDownloadManager.queueIssueDownload(
                    this,
                    bundle,
                    true
                )
            } else {
                Log.d(TAG, "Showing $title popup")
                val alertDialogBuilder = MaterialAlertDialogBuilder(this)
                alertDialogBuilder.setTitle("No Internet Connection")
                alertDialogBuilder.setMessage(getString(R.string.no_internet_connection_update_issue_choice_dialog))

                // Retry calls this method again with the same intent, so connectivity is checked
                // afresh and the dialog may simply be replaced.
                alertDialogBuilder.setPositiveButton("Retry") { _, _ ->
                    updateIssue(intent)
                }
                alertDialogBuilder.setNeutralButton("Close") { dialog, _ ->
                    dialog.dismiss()
                }
                alertDialogBuilder.setNegativeButton("Read Issue") { _, _ ->
                    issueDownloadManager.queueIssueDownload(this, bundle, false)
                }

                // Always close the current dialog
                activeDialog?.dismiss()

                // The buttons are coloured only after show(), because AlertDialog.getButton
                // returns null until the dialog has been created.
                val dialog = alertDialogBuilder.create()
                dialog.show()

                // Colour the dialog buttons
                val dialogButtonTextColour =
                    ContextCompat.getColor(dialog.context, R.color.dialogButtonTextColour)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonTextColour)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonTextColour)
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(dialogButtonTextColour)
                activeDialog = dialog
            }
        }
    }

    private fun updateNumberOfUnreadMessages() {
        val inbox = UAirship.shared().inbox
        // The count is read right away, and the lambda below uses that value.
        val unreadCount = inbox.unreadMessages.size
        Log.i(TAG, "Setting unread to $unreadCount")

        // The hamburger is the home as up indicator
        val view = findViewById<NavigationView>(R.id.nav_view)
        // The menu update is posted to the view's message queue, so it runs on the UI thread after
        // the pending work.
        view.post {
            val navigationView = findViewById<NavigationView>(R.id.nav_view)
            val menuItem = navigationView.menu.findItem(R.id.drawer_inbox)
            if (menuItem != null) {
                val actionView = menuItem.actionView
                if (actionView != null) {
                    // The drawer item's action view must be a TextView, or the cast throws. For
                    // example, 3 unread gives the text "3" and the burger icon with notifications,
                    // while 0 clears the text and restores the plain burger.
                    if (unreadCount > 0) {
                        (actionView as TextView).text = unreadCount.toString()
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_mat_burger_with_notifications)
                    } else {
                        (actionView as TextView).text = ""
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_mat_burger)
                    }
                }
            }
        }
    }

    @Suppress("unused")
    private fun zeroMode() {
        // This is the reverse of unlockAllIssues: every issue is set back to not owned, then an
        // "issueModified" broadcast is sent instead of "onFeedRefresh".
        val issues = DatabaseController(databaseService).getIssues()
        for (issue in issues) {
            issue.owned = false
            DatabaseController(databaseService).updateIssue(issue)
        }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("issueModified"))
    }

    public fun handleIntent(intent: Intent): Boolean {
        Log.v(TAG, "Handling intent: ${intent.action} extras:${intent.extras?.keySet()?.joinToString(",")}")
        var handled = true
        when(intent.action) {
            "downloadIssue" -> downloadIssue(intent)
            "openIssue" -> {
                intent.getStringExtra("issueId")?.let { openIssue(it) }
            }
            "purchaseSingle" -> if (intent.hasExtra("issueId") or intent.hasExtra("issueLegacyId")) {
                val issue = if (intent.hasExtra("issueId")) {
                    DatabaseController(databaseService).getIssue(intent.getStringExtra("issueId"))
                } else {
                    DatabaseController(databaseService).getIssue(legacyId = intent.getStringExtra("issueLegacyId"))
                }
                if (issue != null) {
                    // Owned issues are opened or previewed, otherwise the purchase flow starts
                    if (issue.owned) {
                        if (issue.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                            openIssue(issue.id)
                        } else {
                            seeInsideIssue(issue.id)
                        }
                    } else if (ConnectivityChecker.isConnected(applicationContext)) {
                        purchaserHelper.buyIssue(this, issue.id)
                    } else {
                        showPopup(getString(R.string.no_internet_connection), getString(R.string.no_internet_connection_buy_issue_reason), "OK")
                    }
                } else {
                    showSnackbar(getString(R.string.storefront_purchase_issue_deeplink_error_no_matching_issue))
                }
            }
            "retryDownloadIssue" -> retryIssue(intent, false)
            "retryIssueUpdate" ->  retryIssue(intent, true)
            "cancelIssueDownload" ->  intent.getStringExtra("issueId")?.let { cancelIssueDownload(it, false) }
            "cancelIssueUpdate" ->  intent.getStringExtra("issueId")?.let { cancelIssueDownload(it, true) }
            "updateIssue" -> updateIssue(intent)
            "issueHasBeenArchived" -> archiveIssue(intent)
            "lowSpaceError" -> intent.getStringExtra("spaceRemainingString")?.let { showLowSpaceError(it) }
            "finishedRefreshing" -> onFinishReadingFeed(true)
            "finishedRefreshingNoChanges" -> onFinishReadingFeed(false)
            "NoConnection" -> onRefreshFailure()
            "broadcastRefreshPurchases" -> {
                Log.i(TAG, "Refreshing purchases from broadcast...")
                purchaserHelper.updatePurchasesAndSubscriptions()
            }
            "purchaseBundle" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded), intent, purchaseBundleAction(Broadcasts, this, intent) { handled = it })
            "cycPopup" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded), intent) { showBundleDialog(IssueBundle.CYC) }
            "cysePopup" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded), intent) { showBundleDialog(IssueBundle.CYSE) }
            "bibPopup" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded), intent) { showBundleDialog(IssueBundle.BIB) }
            "onPrices" -> runAfterPricesModified(intent.getStringExtra("onPricesType"))
            "pricesModified" -> runAfterPricesModified(intent.getStringExtra("onPricesType"))
            "coverTap" -> onCoverTap(intent)
            "openArticle" -> intent.getStringExtra("articleId")?.let { DatabaseController(databaseService).getContentObject(it)?.rootId }?.let { onCoverTap(Intent().putExtra("issueId", it)) }
            "unsupportedIssue" -> {
                val unsupportedIssueId = intent.getStringExtra("issueId")
                showSnackbar("Unsupported issue: $unsupportedIssueId")
            }
            "noInternetPopup" -> intent.getStringExtra("noInternetPopupReason")?.let { showPopup(getString(R.string.no_internet_connection), it, "OK") }
            "subsInfo" -> openSimpleWebViewActivity(getString(R.string.more_subs_terms_url))
            "debugDialog" -> intent.getStringExtra("debugString")?.let { showSnackbar(it) }
            "downloadPausedNoWifi" -> onNoWifiBroadcast()
            "downloadPausedNoConnection" -> onNoConnectionBroadcast()
            "disableTimer" -> carouselTimer?.cancel()
            "pauseTimer" -> carouselTimer?.cancel()
            "restartTimer" -> setupCarouselTimer(CAROUSEL_DELAY_USER_ACTIVE, CAROUSEL_DELAY_USER_IDLE)
            "subscriptionModified" -> onSubscriptionStatusModified(intent.getBooleanExtra("isActiveSubscriber", false), intent.getLongExtra("subscriberSince", 0))
            "purchaseSubscription" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded), intent, purchaseSubscriptionAction(Broadcasts, this, intent) { handled = it })
            "specialSubscriptionPopup" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded), intent, specialSubscriptionPopupAction(Broadcasts, this, intent) { handled = it })
            "purchasePromo" -> runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded), intent, purchasePromoAction(Broadcasts, this, intent) { handled = it })
            "carouselTap",
            "footerTap" -> {
                val link = intent.getStringExtraOrNull("mediaLink")
                val action = intent.getStringExtraOrNull("mediaAction")
                val adaptDeepLink = intent.getStringExtraOrNull("mediaAdaptDeepLink")
                when (intent.action) {
                    "carouselTap" -> onCarouselTap(link, action, adaptDeepLink)
                    "footerTap" -> onFooterTap(link, action, adaptDeepLink)
                }
            }
            "switchTab" -> switchTab(intent.getStringExtra("tabTitle"))
            "thirdPartyOffer" -> runOrWaitUntilPricesAreLoaded(subscriptionPricesLoaded, intent) { parseThirdPartyOffer(intent) }
            "unlockAllIssues" -> unlockAllIssues()
            "lowSpaceWarning" -> intent.getStringExtra("spaceRemainingString")?.let { showLowSpaceWarning(it) }
            "unlockSingle" -> intent.getStringExtra("specialIapAlias")?.let { unlockIssue(it) }
            "subsLogin" -> openManageAccount()
            "openDynamicScreen" -> openDynamicScreen(intent)
            "dataCaptureActionCompleted" -> handleDataCaptureAction(intent)
            "showDatacapture" -> showDataCapture()
            "issueDeeplink" -> intent.getStringExtra("issueId")?.let { onIssueDeeplinkOpen(it, intent.getStringExtra("pageInIssue")?.toIntOrNull()) }
            "genericPopup" -> {
                val title = intent.getStringExtra("genericPopupTitle")
                val message = intent.getStringExtra("genericPopupMessage")
                val positive = intent.getStringExtra("genericPopupPositive") ?: "OK"
                if (title != null && message != null) {
                    showPopup(title, message, positive)
                }
            }
            "showSnackbar" -> {
                if (!ignorePurchasingSnackbars) {
                    val genericSnackbarMessage = intent.getStringExtra("genericSnackbarMessage")
                    if (genericSnackbarMessage != null) {
                        if (intent.hasExtra("genericSnackbarTime")) {
                            //TODO this doesnt look great, maybe better to use TIME_INDEFINITE and look for a cancellation intent?
                            showSnackbar(genericSnackbarMessage,
                                intent.getIntExtra("genericSnackbarTime", Snackbar.LENGTH_INDEFINITE)
                            )
                        } else {
                            showSnackbar(genericSnackbarMessage)
                        }
                    }
                }
            }
            "com.alrefen.imcreader.HISTORIC_PAGE_MODIFIED" -> storeHistoricPage(intent.getIntExtra("com.alrefen.imcreader.HISTORIC_PAGE", -1))
            "subscriptionCheck" -> runSubscriptionCheck()
            "SkuDetailsResponseListenerFailure" -> runAfterPricesModifiedFailure()
            else -> {
                handled = false
            }
        }

        if(handled) {
            intent.data = null
        }
        deepLinkHandled = true
        return handled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "OnActivityResult... Request code $requestCode result code $resultCode data $data")
        // Dispatches on the request code; any code not listed falls through to the superclass.
        when (requestCode) {
            ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT -> {
                // All three conditions must hold. A missing extra reads as 0, which matches
                // neither branch, so nothing happens.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(ManageAccountActivity.EXTRA_DATA)) {
                    when (data.getIntExtra(ManageAccountActivity.EXTRA_DATA, 0)) {
                        ManageAccountActivity.RESULT_LOGGEDIN -> {
                            showSnackbar("Retrieving your subscription and issues...", Snackbar.LENGTH_SHORT)
                            DSBUtilities.syncDsbEntitlements(this)
                        }
                        ManageAccountActivity.RESULT_RESTORE_PURCHASES -> {
                            purchaserHelper.updatePurchasesAndSubscriptions()
                            showSnackbar("Restoring purchases...", Snackbar.LENGTH_LONG)
                        }
                    }
                }
            }
            // Results for this request are accepted and dropped without reaching the superclass.
            ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES -> {
                // No action needed for this request
            }
            ACTIVITY_REQUEST_CODE_SEE_INSIDE -> {
                // Switch to the desired tab if needed after selecting pack
                when (resultCode) {
                    SeeInsideActivity.RESULT_CODE_SHOW_SUBS_OFFERS -> {
                        switchTab("subscribe")
                    }
                    SeeInsideActivity.RESULT_CODE_SHOW_CYC_OFFERS -> {
                        // Show the CYC page
                        showBundleDialog(IssueBundle.CYC)
                    }
                    SeeInsideActivity.RESULT_CODE_SHOW_CYSE_OFFERS -> {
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
        setTheme(R.style.GlobalTheme)
        setContentView(R.layout.activity_storefront)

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
        subscriptionPricesLoaded = savedInstanceState.getBooleanSafely("state-has-sub-prices", false)
        inAppPurchasePricesLoaded = savedInstanceState.getBooleanSafely("state-has-iap-prices", false)
        showingNoWifiDialog = savedInstanceState.getBooleanSafely("state-wifi-dialog", false)
        showingNoConnectionDialog = savedInstanceState.getBooleanSafely("state-connection-dialog", false)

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

        UAirship.shared().inbox.removeListener(this)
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

    /**
     * Back-button callbacks are removed before any menu action runs. Handled ids return true; any
     * other id is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        removeActiveBackButtonCallbacks()
        when (item.itemId) {
            android.R.id.home -> mDrawerLayout?.openDrawer(Gravity.START)
            R.id.storefront_menu_refresh -> {
                Log.d(TAG, "Refreshing from debug menu...")
                feedManager.readFeeds(applicationContext, true)
            }
            R.id.storefront_menu_restore_purchases -> purchaserHelper.updatePurchasesAndSubscriptions()
            R.id.storefront_menu_toggle_subscription_status -> toggleSubsStatus()
            R.id.storefront_menu_purchase_bundle -> showBundleSelection()
            R.id.storefront_menu_check_issue_prices -> checkIssuePrices()
            R.id.storefront_menu_zero_mode -> zeroMode()
            R.id.storefront_menu_tom_mode -> tomMode()
            R.id.storefront_menu_crash -> crash()
            R.id.storefront_menu_drop_database -> dropDatabase()
            R.id.storefront_menu_dump_database -> requestDatabaseDump()
            R.id.storefront_menu_test_notification -> testNotification()
            R.id.storefront_menu_show_third_party_offer -> showThirdPartyOffer("voda")
            R.id.storefront_menu_invalidate_latest_issue -> invalidateLatestIssue()
            R.id.storefront_menu_open_deep_link_page -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplinks.example/fake-feeds/deeplinktesting.html")))
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Teardown happens before super.onPause(), mirroring the setup in onResume.
     */
    override fun onPause() {
        Log.v(TAG, "Pausing.. Removing timers, notification listener, back callbacks and dialogs")
        activeDialog?.dismiss()
        FabricMobileBackend.getInstance()?.setUserNotificationsEnabled(false)
        removeActiveBackButtonCallbacks()
        carouselTimer?.cancel()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only this request code is handled; any other code falls through and nothing happens.
            Permissions.WRITE_EXTERNAL_STORAGE_REQUEST_FOR_DATABASE_DUMP -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestDatabaseDump()
                } else {
                    // After a denial, a false result here means the user blocked future prompts,
                    // so the app sends them to the settings screen. Otherwise the permission is
                    // simply requested again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Permission denied with checking never again flag, do not show the rationale..
                        Toast.makeText(applicationContext, "Properly blocked", Toast.LENGTH_SHORT).show()
                        requestSettingsScreenPermissions()
                    } else {
                        Toast.makeText(applicationContext, "Casually blocked", Toast.LENGTH_SHORT).show()
                        requestExternalStoragePermission()
                    }
                }
                return
            }
        }

    }

    override fun onResume() {
        Log.v(TAG, "On Resume")
        super.onResume()
        // Purchasing snackbars are allowed again on every resume.
        ignorePurchasingSnackbars = false
        updateNumberOfUnreadMessages()
        FabricEventLogger.getInstance(applicationContext).logScreenView("Storefront")
        // onPause cancelled the timer, so it is rebuilt here, but only when the first tab is
        // selected: the first page comes after CAROUSEL_DELAY_USER_IDLE (10 s) and then every
        // CAROUSEL_DELAY_USER_IDLE.
        if (findViewById<TabLayout>(R.id.storefront_tab_layout).selectedTabPosition == 0) {
            setupCarouselTimer(CAROUSEL_DELAY_USER_IDLE, CAROUSEL_DELAY_USER_IDLE)
        }
        FabricMobileBackend.getInstance()?.setUserNotificationsEnabled(true)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Also flips deepLinkHandled, so the activity treats any deep link as handled from now on.
        // "state-processed" is always written as true.
        deepLinkHandled = true
        savedInstanceState.putBoolean("state-processed", true)
        savedInstanceState.putBoolean("state-has-sub-prices", subscriptionPricesLoaded)
        savedInstanceState.putBoolean("state-has-iap-prices", inAppPurchasePricesLoaded)
        savedInstanceState.putBoolean("state-connection-dialog", showingNoConnectionDialog)
        savedInstanceState.putBoolean("state-wifi-dialog", showingNoWifiDialog)
    }

    fun setupCarouselTimer(initialDelay: Long, repeatDelay: Long) {
        Log.v(TAG, "Setting up a new carousel timer with $initialDelay initial and $repeatDelay repeat delays")
        // TimerTask.run executes on the Timer's background thread, which is why it only posts a
        // broadcast rather than touching views.
        val t = object : TimerTask() {
            override fun run() {
                val successIntent = Intent("carouselNextPage")
                LocalBroadcastManager.getInstance(this@StorefrontActivity).sendBroadcast(successIntent)
            }
        }

        // A cancelled java.util.Timer cannot be rescheduled, so the old timer is stopped and a
        // fresh one is created. This keeps duplicate page broadcasts from being sent when the
        // method is called repeatedly.
        carouselTimer?.cancel()
        carouselTimer = Timer()
        carouselTimer?.schedule(t, initialDelay, repeatDelay)

    }
}
