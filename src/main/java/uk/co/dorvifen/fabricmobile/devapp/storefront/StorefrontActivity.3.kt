/*
 * Runs the storefront screen: it moves between tabs, handles banner, carousel and cover taps,
 * reacts to subscription changes and feed refresh results, shows connectivity popups and opens
 * dynamic screens. Most actions are passed to other components as LocalBroadcastManager
 * broadcasts, not as direct calls. The methods share the fields tabsList, historicTabIndex,
 * isActivelySubscribed and purchaserHelper. Each database lookup wraps the one
 * RealmDatabaseService in a new DatabaseController. tabsList and purchaserHelper are lateinit, so
 * they must be assigned before a footer tap or a finished feed reaches this code.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.urbanairship.richpush.RichPushInbox
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomSwipeLayout
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity

/**
 * Acts as the navigation drawer's item-selection listener and as a RichPushInbox listener, so the
 * framework calls into this activity for menu selections and inbox updates.
 */
class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    companion object {
        /**
         * Gives every log line the same tag, the "Fabric." prefix plus the simple class name, for
         * example "Fabric.StorefrontActivity".
         */
        private val TAG = "Fabric.${StorefrontActivity::class.java.simpleName}"
    }

    /**
     * Holds the last known subscription state; onSubscriptionStatusModified compares new values
     * against it to ignore updates that change nothing.
     */
    internal var isActivelySubscribed = false
    /**
     * onFinishReadingFeed calls refreshSkuDetails on it, so it must be assigned before any feed
     * finishes, or an UninitializedPropertyAccessException is thrown.
     */
    internal lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    /**
     * True only while the no-connection popup is showing; its dismiss listener resets it.
     */
    private var showingNoConnectionDialog = false
    private var showingNoWifiDialog = false
    /**
     * onFooterTap indexes this list with the pager's current item, so its order must match the
     * pager's pages.
     */
    lateinit var tabsList: List<StorefrontTab>
    /**
     * -1 means no remembered tab; it is set to 0 when the subscribe tab is removed.
     */
    private var historicTabIndex = -1
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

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
        for (dynamicScreen in DatabaseController(databaseService).dynamicScreens) {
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
    private fun onIssueDeeplinkOpen(issueId: String) {
        DatabaseController(databaseService).getIssue(external_id = issueId)?.let {
            // Owned and downloaded
            if (it.owned && it.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                openIssue(it.id)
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
            val tabs = DatabaseController(databaseService).storefrontTabs
            tabsList = tabs
            refreshSubscribeTabNumber(tabs)
            refreshTabList()
        }
    }

    private fun openDownloadedIssuesScreen() {
        val myIntent = Intent(this@StorefrontActivity, DownloadedIssuesActivity::class.java)
        // Started for a result with request code 1001, which the returned result carries.
        this@StorefrontActivity.startActivityForResult(myIntent, 1001)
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
        val dynamicScreens = DatabaseController(databaseService).dynamicScreens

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
}
