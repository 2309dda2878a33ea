/*
 * Hosts the storefront screen's dialogs, snackbars and popups, plus debug actions such as test
 * purchases, test notifications, subscription toggling and marking issues owned. All database
 * access goes through DatabaseController objects that wrap the one databaseService instance held
 * by the activity. Changes to subscription status and issue ownership are announced with local
 * broadcast intents rather than by updating fields directly. Several methods depend on state set
 * elsewhere: purchaserHelper and tabsList must be assigned first, and currentlyOpenIssueId must be
 * known before a page can be stored. isActivelySubscribed decides whether a third party offer can
 * open.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.urbanairship.richpush.RichPushInbox
import java.util.Locale
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager

class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {
    /**
     * Every DatabaseController built in this class wraps this same service instance.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /**
     * Must be assigned before showBundleSelection runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    /**
     * Must be assigned before switchTab runs. Its order has to match the pager's pages, because a
     * list index is compared with the pager's currentItem and passed to goToTab.
     */
    lateinit var tabsList: List<StorefrontTab>

    /**
     * Read by showThirdPartyOffer to refuse offers. toggleSubsStatus stores and broadcasts the
     * negation of this value but does not change this field.
     */
    var isActivelySubscribed: Boolean = false

    /**
     * While this is null, storeHistoricPage logs an error and stores nothing.
     */
    private var currentlyOpenIssueId: String? = null
    /**
     * Set to true just before a third party offer activity is started.
     */
    private var ignorePurchasingSnackbars: Boolean = false

    /**
     * Assigned only in showDeepLinkLoadingDialog, whose null check keeps a second loading dialog
     * from being shown.
     */
    private var deepLinkLoadingDialog: DialogFragment? = null
    /**
     * Keeps the popup most recently shown by showPopup so the next call can dismiss it, leaving at
     * most one on screen.
     */
    private var activeDialog: AlertDialog? = null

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
                purchaserHelper.purchaseBundle(this@StorefrontActivity, bundles[which])
            }
        }
        val dialog = builder.create()
        dialog.show()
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

    private fun showSnackbar(s: String, length: Int = Snackbar.LENGTH_SHORT) {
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

        val smartTabLayout = findViewById<View>(R.id.storefront_tab_layout) as? TabLayout
        // A missing tab layout ends the method without a log message.
        if (smartTabLayout == null) {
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

    companion object {
        /**
         * Log tag in the form "Fabric.StorefrontActivity".
         */
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Adds the Android platform parameter to a 'more from us' URL.
         */
        fun mutateMoreFromUsUrl(url: String): String {
            var url = url
            // For example, "a?x=1" becomes "a?x=1&platform=android", and "a" becomes
            // "a?platform=android". An existing platform parameter is not looked for, so a second
            // call appends another one.
            if (url.contains("?")) {
                url += "&platform=android"
            } else {
                url += "?platform=android"
            }
            return url
        }
    }
}
