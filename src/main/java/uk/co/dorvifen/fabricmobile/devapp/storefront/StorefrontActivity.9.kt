package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.richpush.RichPushInbox
import java.util.Timer
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {

    companion object {
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        fun mutateMoreFromUsUrl(url: String): String {
            return if (url.contains("?")) "$url&platform=android" else "$url?platform=android"
        }
    }

    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    private var carouselTimer: Timer? = null
    private var ignorePurchasingSnackbars: Boolean = false

    private var subscriptionPricesLoaded: Boolean = false
    private var inAppPurchasePricesLoaded: Boolean = false


    lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper

    // Set once handleIntent has processed an intent
    private var deepLinkHandled = false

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
            "restartTimer" -> setupCarouselTimer(20000, 10000)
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
            "issueDeeplink" -> intent.getStringExtra("issueId")?.let { onIssueDeeplinkOpen(it) }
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
}
