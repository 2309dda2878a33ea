/*
 * Runs the storefront screen. It keeps tab, footer, dialog, deep-link and price-loading state in
 * fields, and it receives app events through a broadcast receiver that passes each intent on to
 * handleIntent. The issue handlers read and write issues through short-lived DatabaseController
 * wrappers around one RealmDatabaseService instance, and they pass download work to
 * IssueDownloadManager. checkFooter keeps the bottom banner in step with the view pager's current
 * tab and animates only when the shown or hidden state changes. The lateinit fields must be
 * assigned before any handler or footer check runs.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.richpush.RichPushInbox
import java.util.Timer
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager

/**
 * Registered as a RichPushInbox listener and as the drawer's navigation item listener, so it
 * receives both kinds of callback.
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
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper

    /**
     * Both price flags start false and are separate, because in-app and subscription prices are
     * tracked independently.
     */
    private var inAppPurchasePricesLoaded: Boolean = false

    private var subscriptionPricesLoaded: Boolean = false

    /**
     * The currently open issue
     */
    private var currentlyOpenIssueId: String? = null

    /**
     * checkFooter indexes this list with the view pager's current item, so the list must be set
     * and hold an entry for every page before the footer is shown.
     */
    lateinit var tabsList: List<StorefrontTab>

    /**
     * Starts at -1, which is not a valid list index.
     */
    private var historicTabIndex: Int = -1

    // The index of the subscriptions tab, if it exists.
    private var subscribeTabNumber : Int? = null

    private var footerDisabled : Boolean = false
    /**
     * Records the last requested banner state, so checkFooter animates only on a change between
     * shown and hidden.
     */
    private var footerHidden: Boolean = false

    // Footer link dependent on page that is selected
    private var footerLink: String? = null

    private var showingNoWifiDialog: Boolean = false
    private var showingNoConnectionDialog: Boolean = false

    // Keep track of the active back button listener
    private var activeBackButtonCallback: OnBackPressedCallback? = null
    /**
     * Holds a reference to the dialog currently on screen, if there is one.
     */
    private var activeDialog: AlertDialog? = null

    private var deepLinkHandled: Boolean = false

    // Indicate if user has an active subscription or not
    private var isActivelySubscribed: Boolean = false

    // Keep track of deeplink issue to open after prices have been refreshed
    private var deeplinkToOpenAfterPriceRefresh: String? = null

    /**
     * downloadIssue and cancelIssueDownload both call this, so it must be initialised before
     * either runs.
     */
    private lateinit var issueDownloadManager: IssueDownloadManager

    /**
     * Keep a loading fragment which is presented as an overlay when processing a deep link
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
     * Nullable so that "no timer running" can be represented.
     */
    private var carouselTimer: Timer? = null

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

                Log.i(TAG, "Deleting '${issue.getLegacyRootDirectory()?.path}'")

                // Delete files in background
                val legacyManifestFile = issue.getLegacyManifestFile()
                // Both file values are read on this thread, so the background thread receives
                // plain file references and never touches the issue object.
                val legacyRootDirectory = issue.getLegacyRootDirectory()
                // Passing true starts the thread at once. Deletion runs off the main thread, and
                // this method returns without waiting for it.
                thread(true) {
                    ArchiveIssueTask(
                            legacyManifestFile, legacyRootDirectory).run()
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
                        // The banner is made visible only when the slide-up animation ends.
                        override fun onAnimationEnd(arg0: Animation) {
                            val bottomBanner : ImageView? = findViewById(R.id.bottom_banner)
                            if (bottomBanner != null)
                            {
                                bottomBanner.visibility = View.VISIBLE
                            }
                        }
                    })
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
}
