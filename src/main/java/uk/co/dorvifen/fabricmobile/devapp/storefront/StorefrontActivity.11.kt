/*
 * Hosts the storefront screen, handling a drawer toggle, a menu of debug actions, carousel paging
 * and saved UI flags. onResume and onPause act as a pair. Resume turns backend user notifications
 * on and restarts the carousel timer when the first tab is showing. Pause reverses this: it
 * dismisses any dialog, turns notifications off, drops back-button callbacks and cancels the
 * timer. The timer never moves the carousel directly; it only sends a local "carouselNextPage"
 * broadcast for a receiver to act on.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.urbanairship.richpush.RichPushInbox
import java.util.Timer
import java.util.TimerTask
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend

class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {

    companion object {
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Adds the platform=android query parameter, choosing the separator by whether a "?" is
         * already present: "a.html" becomes "a.html?platform=android", and "a.html?x=1" becomes
         * "a.html?x=1&platform=android".
         */
        fun mutateMoreFromUsUrl(url:String):String {
            if (url.contains("?"))
                return "$url&platform=android"
            else
                return "$url?platform=android"
        }
    }

    private val feedManager = FeedManager()
    internal lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    lateinit var tabsList: List<StorefrontTab>
    /**
     * This flag and the next three are written into the saved-instance bundle by
     * onSaveInstanceState.
     */
    private var subscriptionPricesLoaded:Boolean = false
    private var inAppPurchasePricesLoaded:Boolean = false
    /**
     * Replaced by each setupCarouselTimer call and cancelled in onPause, so at most one timer
     * sends pages while the activity is in the foreground.
     */
    var carouselTimer: Timer? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var activeDialog: AlertDialog? = null
    private var showingNoWifiDialog: Boolean = false
    private var showingNoConnectionDialog: Boolean = false
    /**
     * Set to true whenever state is saved.
     */
    private var deepLinkHandled: Boolean = false
    var footerDisabled:Boolean = false
    var footerHidden:Boolean = false
    var footerLink:String? = null
    private var ignorePurchasingSnackbars: Boolean = false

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
            9001 -> {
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
        // selected: the first page comes after 10 s and then every 10 s.
        if (findViewById<TabLayout>(R.id.storefront_tab_layout).selectedTabPosition == 0) {
            setupCarouselTimer(10000, 10000)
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
