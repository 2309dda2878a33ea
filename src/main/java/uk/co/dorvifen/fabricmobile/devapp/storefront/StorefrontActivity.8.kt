/*
 * Storefront screen logic that changes issue ownership in the local database, starts issue
 * downloads and subscription purchases, and keeps the navigation drawer's inbox badge current. The
 * unlock paths first check the build's application ID, then fetch records through a
 * DatabaseController wrapped around a database service, set owned and write each record back.
 * After a change they show a snackbar and rebroadcast the activity's own intent with the action
 * "onFeedRefresh" through LocalBroadcastManager so that local receivers reload. Network-dependent
 * actions ask ConnectivityChecker first and fall back to a popup or a retry dialog when offline.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import java.util.Locale
import java.util.Timer
import uk.co.dorvifen.fabricmobile.devapp.BuildConfig
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

/**
 * Besides being the screen, the activity is registered as the drawer's item-selection listener and
 * as the push inbox listener.
 */
class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    /**
     * One service instance shared by the database calls here; each call builds a short-lived
     * DatabaseController around it.
     */
    private val databaseService: DatabaseServiceInterface =
        RealmDatabaseService()

    var carouselTimer: Timer? = null

    var footerDisabled: Boolean = false
    var footerHidden: Boolean = false
    var footerLink: String? = null

    /**
     * Must be assigned before updateIssue runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var issueDownloadManager: IssueDownloadManager
    /**
     * Holds the offline dialog shown by updateIssue, so the next one can dismiss it and only one
     * stays on screen.
     */
    private var activeDialog: AlertDialog? = null

    /**
     * Must be assigned before unlockSpecialSubscription reaches the purchase call.
     */
    internal lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    lateinit var tabsList: List<StorefrontTab>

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

    companion object {
        /**
         * The log tag used by every message in this activity.
         */
        private const val TAG = "Fabric.StorefrontActivity"
    }
}
