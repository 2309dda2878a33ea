package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import java.util.ArrayList
import java.util.Calendar

import kotlin.concurrent.thread

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend

class PurchasingAndSubscriptionsHelper(val context: Context) : PurchasesUpdatedListener {

    /* The Helper retains a reference to the billing client, so we don't create it several times */
    private lateinit var billingClient: BillingClient

    /* Need to know the currency code of the issues */
    private var currencyCode: String? = null

    /* The IFS helper */
    private val ifsHelper: IFSHelper

    /* Database service */
    internal val databaseService: DatabaseServiceInterface = RealmDatabaseService()


    companion object {
        val TAG = "Fabric." + PurchasingAndSubscriptionsHelper::class.java.simpleName

        const val CYC_LAST_SEGMENT = "allbackissues"
        const val CYSE_LAST_SEGMENT = "allspecials"

        const val CYC_2_LAST_SEGMENT = "allbackissues2"
        const val CYSE_2_LAST_SEGMENT = "allspecials2"

        const val BIB_1_YEAR_LAST_SEGMENT = "prev12months"
    }


    init {
        val legacyId = context.resources.getString(R.string.legacy_magazine_id).toInt()
        ifsHelper = IFSHelper(legacyId)
    }


    /**
     * Initialises the Google Play billing service and prepares it for use.
     *
     * @param context           The same application context that was provided to the
     *                          BillingClient.
     */
    private fun initialiseBillingClient(context: Context) {
        Log.d(TAG, "Initialising billing client...")
        billingClient = BillingClient.newBuilder(context).setListener(this).build()
        billingClient.startConnection(billingListener)
    }


    /**
     * Billing client state listener to handle response codes when the billing client is
     * first set up.
     *
     */
    private val billingListener: BillingClientStateListener = object : BillingClientStateListener {

        /**
         * When the billing client successfully sets up and connects to the Google Play billing
         * service, refresh the product details and the purchases.
         *
         * @param responseCode              The response code from the Google Play billing library.
         */
        override fun onBillingSetupFinished(responseCode: Int) {
            when (responseCode) {
                BillingClient.BillingResponse.ERROR -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - error")
                }
                BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - item already owned")
                }
                BillingClient.BillingResponse.ITEM_NOT_OWNED -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - item not owned")
                }
                BillingClient.BillingResponse.BILLING_UNAVAILABLE -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - billing unavailable")
                }
                BillingClient.BillingResponse.DEVELOPER_ERROR -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - developer error")
                }
                BillingClient.BillingResponse.USER_CANCELED -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - user cancelled")
                }
                BillingClient.BillingResponse.ITEM_UNAVAILABLE -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - itme unavailable")
                }
                BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - billing service unavailable")
                }
                BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - billing service disconnected")
                }
                BillingClient.BillingResponse.OK -> {
                    Log.v(TAG, "- Billing client setup OK")
                    refreshSkuDetails()
                    updatePurchasesAndSubscriptions()
                }
                BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> {
                    Log.e(TAG, "- Billing client setup response of $responseCode" +
                        " - not supported")
                }
            }
        }

        /**
         * Callback called if the billing service is disconnected.
         */
        override fun onBillingServiceDisconnected() {
            Log.e(TAG, "Billing service has been disconnected!")
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Functionality
    // ---------------------------------------------------------------------------------------------

    /**
     * Get the issues that are part of a bundle offer
     *
     * @param bundleType        The bundle type
     *
     * @return                  A list of issues
     */
    fun getIssuesForBundleOffer(bundleType: IssueBundle): List<Issue> {
        return when (bundleType) {
            IssueBundle.CYC -> {

                // Get latest issue
                val latestIssue = DatabaseController(databaseService).getLatestIssue()
                val latestIssuePublicationDate = latestIssue?.publishDate ?: 0L

                // Get issues up until latest issue
                DatabaseController(databaseService).getIssues(
                    owned = false, special = false, isFree = false,
                    publishedBefore = latestIssuePublicationDate,
                    sortAscending = "publishDate"
                )
            }
            IssueBundle.CYSE -> {
                DatabaseController(databaseService).getIssues(
                    owned = false, special = true, isFree = false,
                    sortAscending = "publishDate"
                )
            }
            IssueBundle.BIB -> {
                val endDate = System.currentTimeMillis() / 1000
                val startDate: Long = getTimestampOnPreviousYear(timestampInSeconds = endDate)
                DatabaseController(databaseService).getIssues(
                    owned = false, special = false, isFree = false,
                    publishedAfter = startDate,
                    publishedBefore = endDate,
                    sortAscending = "publishDate"
                )
            }
        }
    }

    /**
     * Get a timestamp of this minute last year. Used to claim subscription issues.
     *
     * @param   timestampInMillis       Optional: Timestamp in milliseconds since January 1, 1970
     * @param   timestampInSeconds      Optional: Timestamp in seconds since January 1, 1970
     *
     * @return  Timestamp in seconds since January 1, 1970
     */
    private fun getTimestampOnPreviousYear(
        timestampInMillis: Long? = null, timestampInSeconds: Long? = null
    ): Long {
        val calendar = Calendar.getInstance()
        if (timestampInMillis != null) calendar.timeInMillis = timestampInMillis
        if (timestampInSeconds != null) calendar.timeInMillis = timestampInSeconds * 1000
        calendar.add(Calendar.YEAR, -1)
        return (calendar.timeInMillis / 1000)
    }

    private fun getNullOrNotBlank(value: String): String? {
        return if (value.isBlank()) null else value
    }

    /**
     * Get the product ID for the bundle.
     *
     * @param       bundle                                  The bundle type
     * @param       fallbackToOldCycOrCyseProducts          There's an old product ID for CYC, and an old
     *                                                      one for CYSE. Set this value to true to have
     *                                                      this method use that as a fallback.
     *
     * @return      A bundle product ID
     */
    fun getProductForBundle(
        bundle: IssueBundle, fallbackToOldCycOrCyseProducts: Boolean = false
    ): PurchasableProduct? {

        val bundleTokenToMatch: String = when (bundle) {
            IssueBundle.CYC -> CYC_2_LAST_SEGMENT
            IssueBundle.CYSE -> CYSE_2_LAST_SEGMENT
            IssueBundle.BIB -> BIB_1_YEAR_LAST_SEGMENT
        }

        if (bundle == IssueBundle.BIB) {

            // Only BIB products that have a marketingAlias are matched
            val BIB_products = DatabaseController(databaseService).getProducts().filter { purchasableProduct ->
                (purchasableProduct.productSku.substringAfterLast(".") == bundleTokenToMatch)
                        && (purchasableProduct.marketingAlias != null)
            }

            if (BIB_products.size == 1) {
                return BIB_products.first()
            } else if (BIB_products.isEmpty()) {
                Log.w(TAG, "Could not find BIB bundle: No .prev12months products have an ID")
            } else {
                Log.w(TAG, "Could not find BIB bundle: ${BIB_products.size} BIB products have an ID")
            }

        } else {

            val products = DatabaseController(databaseService).getProducts().filter { purchasableProduct ->
                purchasableProduct.productSku.substringAfterLast(".") == bundleTokenToMatch
            }
            if (products.isNotEmpty()) {
                return products.first()
            }

            if (fallbackToOldCycOrCyseProducts && (bundle == IssueBundle.CYC || bundle == IssueBundle.CYSE)) {
                Log.w(TAG, "Could not find product for bundle $bundle.. Falling " +
                        "back to old products")

                val oldTokenToMatch: String? = when (bundle) {
                    IssueBundle.CYC -> CYC_LAST_SEGMENT
                    IssueBundle.CYSE -> CYSE_LAST_SEGMENT
                    else -> null
                }

                if (oldTokenToMatch?.isNotEmpty() == true) {
                    val oldProducts = DatabaseController(databaseService).getProducts().filter { purchasableProduct ->
                        purchasableProduct.productSku.substringAfterLast(".") == oldTokenToMatch
                    }
                    return oldProducts.firstOrNull()
                }
            }
        }

        Log.w(TAG, "Could not get product for bundle: $bundle")
        return null
    }

    /**
     * Sender a broadcast to communicate that database has prices.
     *
     * @param   p                           The purchasable product type these prices are linked
     *                                      to.
     */
    internal fun broadcastHasPrices(p: PurchasableProductType) {
        val intent = Intent("onPrices")
        intent.putExtra("onPricesType", p.toString())
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Send a broadcast to let the app know that an issue has been modified.
     *
     * @param   issueId             An ID of an issue that has been purchased
     */
    private fun broadcastIssueModification(issueId: String? = null) {
        val intent = Intent("issueModified")
        if (issueId != null) {
            intent.putExtra("issueId", issueId)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Sender a broadcast to communicate that a set of prices have been updated in the database.
     *
     * @param   skuList                     The SKUs that have been newly updated.
     * @param   sku                         Alternatively to providing an array of SKUs to update,
     *                                      one single SKU can be provided.
     */
    internal fun broadcastPriceUpdate(skuList: List<String>? = null, sku: String? = null) {
        Log.i(TAG, "Broadcasting price updates")
        val intent = Intent("pricesModified")
        if (skuList != null) {
            intent.putExtra("skuArray", skuList.toTypedArray())
        }
        if (sku != null) {
            intent.putExtra("sku", sku)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Send a broadcast to communicate that the price updates from Google Play have failed.
     *
     * @param   reason      The reason for why this failed
     */
    internal fun broadcastPriceUpdateFailure(reason: Int) {
        Log.i(TAG, "Broadcasting price update failure")
        val intent = Intent("SkuDetailsResponseListenerFailure")
        intent.putExtra("SkuDetailsResponseListenerFailureReason", reason)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Send a broadcast to communicate that a purchase flow event has been detected.
     *
     * @param   responseCode        The response code to pass along
     */
    private fun broadcastPurchaseFlowEvent(responseCode: Int) {
        val intent = Intent("onPurchaseFlowEvent")
        intent.putExtra("billingFlowResponseInt", responseCode)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Send a broadcast to let the app know the user's subscription status.
     *
     * @param   isActiveSubscriber          True if there is an active subscription
     * @param   subscriberSinceTimestamp    The latest active subscriptions timestamp.
     */
    private fun broadcastSubscriptionModification(
        isActiveSubscriber: Boolean,
        subscriberSinceTimestamp: Long?
    ) {
        val intent = Intent("subscriptionModified")
        intent.putExtra("isActiveSubscriber", isActiveSubscriber)
        if (subscriberSinceTimestamp != null) {
            intent.putExtra("subscriberSince", subscriberSinceTimestamp)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Claim all issues available between two timestamps.
     *
     * @param   subscriptionStartDate       Timestamp in seconds since January 1, 1970
     * @param   subscriptionEndDate         Optional: Timestamp in seconds since January 1, 1970
     *
     * @return  List of IDs of all the issues claimed
     */
    private fun claimIssuesBetweenDates(subscriptionStartDate: Long, subscriptionEndDate: Long? = null): List<String> {
        Log.i(TAG, "Claiming issues between dates")
        val claimedIssues: MutableList<String> = mutableListOf()

        val issues: List<Issue> = if (subscriptionEndDate != null) {
            DatabaseController(databaseService).getIssues(
                special = false, isFree = false,
                publishedAfter = subscriptionStartDate,
                publishedBefore = subscriptionEndDate
            )
        } else {
            DatabaseController(databaseService).getIssues(
                special = false, isFree = false,
                publishedAfter = subscriptionStartDate
            )
        }

        val mutableIssues = issues.toMutableList()
        for (issue in mutableIssues) {
            if (!issue.owned) {
                issue.owned = true
                DatabaseController(databaseService).updateIssue(issue)
                claimedIssues.add(issue.id)
            }
        }
        return claimedIssues
    }

    /**
     * Claim the latest issue available before a timestamp.
     *
     * Note that subscriptions do not contain any information regarding issues. Therefore, we claim
     * the latest issue that was published before or on the start date. If it was already claimed,
     * nothing is claimed.
     *
     * @param   subscriptionStartDate   Start date of the subscription
     * @param   startDownload           Whether or not to start downloading the issue content
     *
     * @return                          Issue ID of the issue that was claimed
     */
    private fun claimLatestIssueForSubscription(
        subscriptionStartDate: Long, startDownload: Boolean
    ): String? {
        Log.i(TAG, "Claiming latest issue for current subscriber")
        val issues = DatabaseController(databaseService).getIssues(
            special = false, isFree = false,
            publishedBefore = subscriptionStartDate,
            sortDescending = "publishDate"
        )
        if (issues.isEmpty()) {
            return null
        }
        val issue = issues[0]
        if (issue.owned) {
            Log.i(TAG, "- Latest issue already owned.")
            return null // Already owned
        }
        issue.owned = true
        DatabaseController(databaseService).updateIssue(issue)

        // Notify UI
        broadcastIssueModification(issue.id)

        // Start download (if startDownload is true)
        if (startDownload) {
            val downloadIntent = Intent()
            downloadIntent.action = "downloadIssue"
            downloadIntent.putExtra("issueId", issue.id)
            LocalBroadcastManager.getInstance(context).sendBroadcast(downloadIntent)
            val switchTabIntent = Intent("switchTab")
            switchTabIntent.putExtra("tabTitle", "Library")
            LocalBroadcastManager.getInstance(context).sendBroadcast(switchTabIntent)
        }

        // Return the ID
        return issue.id
    }

    /**
     * Claim an issue that has been purchased individually.
     *
     * @param   sku     SKU of the issue that was purchased
     *
     * @return          Issue ID of the issue that was claimed
     */
    private fun claimPurchasedIssue(sku: String): String? {
        val issue = DatabaseController(databaseService).getIssue(productSku = sku)
        if (issue != null && !issue.owned) {
            issue.owned = true
            DatabaseController(databaseService).updateIssue(issue)
            return issue.id
        }
        return null
    }

    // ---------------------------------------------------------------------------------------------
    // Purchasing
    // ---------------------------------------------------------------------------------------------

    /**
     * Start a purchase flow for a given SKU.
     *
     * @param       activity            The calling activity., used to start the purchase flow.
     * @param       sku                 The SKU to purchase.
     * @param       skuType             The SKU type: in-app (issues, bundles) or subscription.
     */
    private fun launchPurchaseFlowForSku(
        activity: AppCompatActivity, sku: String, skuType: String = BillingClient.SkuType.INAPP
    ): Int {

        // Prepare the flow
        val billingFlowParams = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build()

        return billingClient.launchBillingFlow(activity, billingFlowParams)

    }

    // ---------------------------------------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------------------------------------

    /**
     * Querys the purchase history of inapp items and subscriptions. Assists with workflows
     * that require the list of purchases to have been retrieved from Google Play.
     *
     */
    private fun queryPurchaseHistory() {
        Log.d(TAG, "Querying purchase history...")
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, inAppPurchaseHistoryListener)
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, subscriptionsPurchaseHistoryListener)
    }

    /**
     * Claim the issues covered by a special (bundle) purchase.
     *
     * @param   purchaseDetails             The details for this purchase
     *
     * @return  List<String>                The issue IDs of all newly claimed issues.
     */
    private fun restoreSpecialPurchase(purchaseDetails: Purchase?): List<String> {

        if (purchaseDetails == null) {
            return listOf()
        }

        val purchaseTimestamp = purchaseDetails.purchaseTime / 1000
        var claimedIssues: MutableList<String> = mutableListOf()

        val tokenToMatch = purchaseDetails.sku.substringAfterLast(".")

        val issuesToClaim = when (tokenToMatch) {

            // Claim all special issues published up to the purchase date
            CYSE_LAST_SEGMENT, CYSE_2_LAST_SEGMENT -> {
                DatabaseController(databaseService).getIssues(
                    owned = false, special = true,
                    publishedBefore = purchaseTimestamp, sortAscending = "publishDate"
                )
            }

            // Claim all issues published before this purchase
            CYC_LAST_SEGMENT, CYC_2_LAST_SEGMENT -> {
                val latestOwnedIssue = DatabaseController(databaseService).getIssues(
                    publishedBefore = purchaseTimestamp, sortDescending = "publishDate"
                ).first()
                DatabaseController(databaseService).getIssues(
                    owned = false, special = false,
                    publishedBefore = latestOwnedIssue.publishDate, sortAscending = "publishDate"
                )
            }

            // Claim all issues published over the last 12 months
            BIB_1_YEAR_LAST_SEGMENT -> {
                val lastYear = getTimestampOnPreviousYear(purchaseDetails.purchaseTime)
                DatabaseController(databaseService).getIssues(
                    owned = false, special = false,
                    publishedAfter = lastYear, publishedBefore = purchaseTimestamp,
                    sortAscending = "publishDate"
                )
            }

            else -> listOf()
        }

        // Go over each issue and mark it as claimed
        for (issue in issuesToClaim) {
            claimedIssues.add(issue.id)
            issue.owned = true
            DatabaseController(databaseService).updateIssue(issue)
        }

        return claimedIssues.toList()
    }

    /**
     * Show a popup.
     *
     * @param   title           Title of the popup
     * @param   message         Message to display inside the popup
     * @param   positiveButton      Positive button label text
     * @param   negativeButton      Optional: Negative button label text
     */
    private fun showPopup(
        title: String, message: String, positiveButton: String, negativeButton: String? = null
    ) {
        val intent = Intent()
        intent.action = "genericPopup"
        intent.putExtra("genericPopupTitle", title)
        intent.putExtra("genericPopupMessage", message)
        intent.putExtra("genericPopupPositive", positiveButton)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Show a snackbar.
     *
     * @param       message                             The text to show in the snackbar
     */
    private fun showSnackbar(message: String) {
        val intent = Intent()
        intent.action = "showSnackbar"
        intent.putExtra("genericSnackbarMessage", message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Synchronise subscription status with the IFS backend.
     *
     * @param   historicSubscriptions       Array of all the historic subscription purchases that
     *                                      the user has made.
     */
    private fun synchroniseWithIfs(historicSubscriptions: List<PurchasedProduct>) {
        /* Now it's time to sync with IFS, we're ready as we have the subscription status. */
        val allProducts = DatabaseController(databaseService).getPurchases()
        val products = ArrayList<PurchasedProduct>()
        products.addAll(allProducts)
        products.addAll(historicSubscriptions)
        ifsHelper.syncWithIfs(products, context)
    }

    /**
     * Should be called whenever subscriptions or purchases change to complete all the
     * relevant workflows, e.g. check if the purchase is a special issue to make sure
     * existing (cancelled) subscribers are given access to the right issues.
     *
     * If purchases is null, the subscription list will be refreshed from Google Play.
     *
     * @param       purchases               (Optional) A list of Google Play purchases, if available.
     */
    fun updatePurchasesAndSubscriptions(purchases: List<Purchase>? = null) {

        // Run in the background
        thread(start = true) {

            Log.i(TAG, "Updating purchases and subscriptions..")

            // -----------------------------------------------------------------------------------------
            // VARIABLES
            // -----------------------------------------------------------------------------------------

            var newlyClaimedIssues: MutableList<String> = mutableListOf()
            var allActivePurchases: MutableList<Purchase> = mutableListOf()
            var subscriberSinceTimestamp: Long? = null
            var isActiveSubscriber = false
            var activePurchases: MutableList<PurchasedProduct> = mutableListOf()

            // -----------------------------------------------------------------------------------------
            // GET THE FULL LIST OF ALL PURCHASES AND SUBSCRIPTIONS
            // -----------------------------------------------------------------------------------------


            // If the callback presents us new purchases, we don't need to query Google Play.
            if (purchases != null) {

                for (purchase in purchases) {

                    // Start tracking
                    val product = DatabaseController(databaseService).getProduct(purchase.sku)
                    if ((product != null) && (currencyCode != null)) {
                        FabricMobileBackend.getInstance()?.eventLogger?.trackPurchase(product)
                    }

                    allActivePurchases.add(purchase)


                    // For issues and special issues, we needn't process the newly claimed issues
                    // as this is done in the .restoreSpecialPurchase method.
                    if (product?.productType == PurchasableProductType.SUBSCRIPTION) {

                        val timestamp = purchase.purchaseTime / 1000
                        val latestNewlyClaimedIssue = claimLatestIssueForSubscription(
                            timestamp, true
                        )
                        if (latestNewlyClaimedIssue != null) {
                            newlyClaimedIssues.add(latestNewlyClaimedIssue)
                        }
                    }

                }

            } else {

                val subscriptionsPurchasesResult = billingClient.queryPurchases(
                    BillingClient.SkuType.SUBS
                )
                subscriptionsPurchasesResult?.purchasesList?.let {
                    for (purchase in it) {
                        allActivePurchases.add(purchase)
                    }
                }

                val skuResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                skuResult?.purchasesList?.let {
                    for (purchase in it) {
                        allActivePurchases.add(purchase)
                    }
                }
            }

            Log.d(TAG, "- New purchases: ${purchases?.size}")
            Log.d(TAG, "- All active purchases: ${allActivePurchases.size}")

            // -----------------------------------------------------------------------------------------
            // PROCESS ALL PURCHASES AND SUBSCRIPTIONS
            // -----------------------------------------------------------------------------------------

            if (allActivePurchases.isNotEmpty()) {

                // On every purchase, check if we need to claim special issues
                for (purchase in allActivePurchases) {

                    Log.i(TAG, "- Processing purchase.")

                    if (isSpecialPurchase(purchase)) {
                        newlyClaimedIssues.addAll(restoreSpecialPurchase(purchase))
                    }

                    // Get the purchased product
                    val product = DatabaseController(databaseService).getProduct(purchase.sku)

                    if (product == null) {

                        Log.e(TAG, "-- Could not get purchasable product for SKU of " +
                                "${purchase.sku}")
                        continue
                    }

                    // Claim an issue if this is a single issue purchase
                    if (product.productType == PurchasableProductType.INAPPPURCHASE) {

                        val claimedIssueId = claimPurchasedIssue(purchase.sku)
                        if (claimedIssueId != null) {
                            newlyClaimedIssues.add(claimedIssueId)
                        }
                    } else {

                        Log.i(TAG, "-- Claiming the latest issue (active subscription)")

                        isActiveSubscriber = true

                        val timestamp = purchase.purchaseTime / 1000
                        if ((subscriberSinceTimestamp == null) || (subscriberSinceTimestamp < timestamp)) {
                            subscriberSinceTimestamp = purchase.purchaseTime / 1000
                        }

                        // Claim all issues published since the subscription started
                        val retroactiveIssues = claimIssuesBetweenDates(subscriberSinceTimestamp)
                        if (retroactiveIssues.isNotEmpty()) {
                            newlyClaimedIssues.addAll(retroactiveIssues)
                        }

                        // Claim the latest issue published up to the subscription start
                        val latestNewlyClaimedIssue = claimLatestIssueForSubscription(
                            subscriberSinceTimestamp, false
                        )
                        if (latestNewlyClaimedIssue != null) {
                            newlyClaimedIssues.add(latestNewlyClaimedIssue)
                        }
                    }

                    // Store purchase details in database
                    val purchasedProduct = PurchasedProduct(
                        purchasableProduct = product, purchaseTimestamp = (purchase.purchaseTime / 1000),
                        seller = PurchasedProduct.Seller.GOOGLE_PLAY, purchaseToken = purchase.purchaseToken
                    )
                    DatabaseController(databaseService).addPurchase(purchasedProduct)
                    activePurchases.add(purchasedProduct)

                    Log.v(TAG, "-- Stored purchase details for this item.")
                }


                // On all new issue purchases, let the UI know to refresh
                if (newlyClaimedIssues.isEmpty()) {

                    Log.d(TAG, "- No issue ownership changes to broadcast")

                } else if (newlyClaimedIssues.size > 5) {

                    // If there's loads of new issues at once, trigger a full refresh
                    broadcastIssueModification()

                } else {

                    // Limit effect to new issues
                    for (claimedIssue in newlyClaimedIssues) {
                        broadcastIssueModification(claimedIssue)
                    }
                }
            }

            // -----------------------------------------------------------------------------------------
            // CHECK SUBSCRIPTION STATUS
            // -----------------------------------------------------------------------------------------

            // Broadcast to update the UI
            broadcastSubscriptionModification(isActiveSubscriber, subscriberSinceTimestamp)

            // Update Urban Airship tags
            val subscriptionProductsSkuList = DatabaseController(databaseService).getProducts()
                .filter { it.productType == PurchasableProductType.SUBSCRIPTION }
                .map { it.productSku }
            FabricMobileBackend.getInstance()?.eventLogger?.updateUrbanAirshipTags(
                activePurchases, isActiveSubscriber, subscriptionProductsSkuList
            )

            // -----------------------------------------------------------------------------------------
            // SYNCHRONISE WITH BACKEND APIS
            // -----------------------------------------------------------------------------------------

            Log.i(TAG, "- Now synchronising with DSB...")

            if (DSBUtilities.hasDsbCredentials()) {
                DSBUtilities.syncDsbEntitlements(context)
            }

            Log.i(TAG, "- Now synchronising with IFS...")

            queryPurchaseHistory()



        } // thread
    }

    // ---------------------------------------------------------------------------------------------
    // START PURCHASE FLOWS
    // ---------------------------------------------------------------------------------------------

    /**
     * Start a purchase flow to buy a bundle.
     *
     * @param       activity            Required to launch a purchase flow.
     * @param       bundleSku           The product ID to launch a purchase flow for.
     */
    fun buyBundle(activity: AppCompatActivity, bundleSku: String) {
        Log.v(TAG, "Buying bundleSku '" + bundleSku + "'")

        val result = launchPurchaseFlowForSku(activity, bundleSku)
        if (result != BillingClient.BillingResponse.OK) {
            Log.e(TAG, "- Bundle purchase flow instant response: $result")
            Log.e(TAG, "- SKU was '" + bundleSku + "'")
            return
        }

    }

    /**
     * Start a purchase flow to purchase an issue.
     *
     * @param       activity            Required to launch a purchase flow.
     * @param       issueId             The issue to purchase.
     */
    fun buyIssue(activity: AppCompatActivity, issueId: String) {
        Log.v(TAG, "Buying single issue '$issueId'")

        val issue = DatabaseController(databaseService).getIssue(issueId)
        if (issue == null) {
            Log.e(TAG, "- Issue was null")
            return
        }

        val sku = issue.productSku
        if (sku == null) {
            Log.e(TAG, "- SKU was null")
            return
        }
        Log.v(TAG, "- Issue SKU: $sku")

        val result = launchPurchaseFlowForSku(activity, sku)
        if (result != BillingClient.BillingResponse.OK) {
            Log.e(TAG, "Launch purchase flow instant response: $result")
            Log.e(TAG, "- SKU was '" + sku + "'")
            return
        }
    }

    /**
     * Start a purchase flow to purchase a legacy issue.
     *
     * @param       activity            Required to launch a purchase flow.
     * @param       legacyIssueId       The issue to purchase.
     */
    fun buyLegacyIssue(activity: AppCompatActivity, legacyIssueId: String) {
        Log.v(TAG, "Buying single legacy issue '$legacyIssueId'")

        val issue = DatabaseController(databaseService).getIssue(legacyId = legacyIssueId)
        if (issue == null) {
            Log.e(TAG, "- Issue was null")
            return
        }

        val sku = issue.productSku
        if (sku == null) {
            Log.e(TAG, "- SKU was null")
            return
        }

        val result = launchPurchaseFlowForSku(activity, sku)
        if (result != BillingClient.BillingResponse.OK) {
            Log.e(TAG, "Launch purchase flow instant response: $result")
            Log.e(TAG, "- SKU was '$sku'")
            return
        }
    }

    /**
     * Start a purchase flow to buy a subscription.
     *
     * @param       activity            Required to launch a purchase flow.
     * @param       subscriptionSku     The product ID to launch a purchase flow for.
     */
    fun buySubscription(activity: AppCompatActivity, subscriptionSku: String) {

        Log.v(TAG, "Buying subscription: '$subscriptionSku'")

        val result = launchPurchaseFlowForSku(activity, subscriptionSku, BillingClient.SkuType.SUBS)
        if (result != BillingClient.BillingResponse.OK) {
            Log.e(TAG, "- Subscription purchase flow instant response: $result")
            Log.e(TAG, "- SKU was '" + subscriptionSku + "'")
            return
        }

    }

    // ---------------------------------------------------------------------------------------------
    // PROCESS GOOGLE PLAY BILLING CALLBACKS
    // ---------------------------------------------------------------------------------------------

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {

        Log.d(TAG, "Purchase flow has finished. Code $responseCode")

        when (responseCode) {
            BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> {
                val title = "Billing Error $responseCode - Application Setup Error"
                val message = context.getString(R.string.billing_error_code_minus_2)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                val title = "Billing Error $responseCode - Service Disconnected"
                val message = context.getString(R.string.billing_error_code_minus_1)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.OK -> {
                updatePurchasesAndSubscriptions(purchases)
            }
            BillingClient.BillingResponse.USER_CANCELED -> {
                showSnackbar("Purchase cancelled, you have not been charged")
            }
            BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> {
                val title = "Billing Error $responseCode - Service Unavailable"
                val message = context.getString(R.string.billing_error_code_2)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.BILLING_UNAVAILABLE -> {
                val title = "Billing Error $responseCode - Billing Unavailable"
                val message = context.getString(R.string.billing_error_code_3)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.ITEM_UNAVAILABLE -> {
                val title = "Billing Error $responseCode - Item Unavailable"
                val message = context.getString(R.string.billing_error_code_4)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.DEVELOPER_ERROR -> {
                val title = "Billing Error $responseCode - SKU Error"
                val message = context.getString(R.string.billing_error_code_5)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.ERROR -> {
                val title = "Billing Error $responseCode - General Error"
                val message = context.getString(R.string.billing_error_code_6)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                val title = "Billing Error $responseCode - Item Already Owned"
                val message = context.getString(R.string.billing_error_code_7)
                showPopup(title, message, "OK")
            }
            BillingClient.BillingResponse.ITEM_NOT_OWNED -> {
                val title = "Billing Error $responseCode - Item Not Owned"
                val message = context.getString(R.string.billing_error_code_8)
                showPopup(title, message, "OK")
            }
        }

        broadcastPurchaseFlowEvent(responseCode)
    }

    /**
     * Update local product listing with the latest prices from Google Play.
     */
    fun refreshSkuDetails() {

        val products = DatabaseController(databaseService).getProducts()
        val inAppSKUs: MutableList<String> = mutableListOf()
        val subsSKUs: MutableList<String> = mutableListOf()

        for (product in products) {
            when (product.productType) {
                PurchasableProductType.INAPPPURCHASE -> inAppSKUs.add(product.productSku)
                PurchasableProductType.SUBSCRIPTION -> subsSKUs.add(product.productSku)
                else -> {}
            }
        }

        /* Query Google Play for inapp purchases' details. */
        var skuDetailsParamsBuilder = SkuDetailsParams.newBuilder().setSkusList(
            inAppSKUs).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), PurchasingAndSubscriptionsHelperInAppPurchaseProductDetailsProcessorClosure(this))

        /* Not to forget subscriptions, another call with required params. */
        skuDetailsParamsBuilder = SkuDetailsParams.newBuilder().setSkusList(subsSKUs).setType(
            BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), subscriptionProductDetailsProcessor)

    }

    /**
     * Check if a purchase is a special (bundle) product.
     *
     * @param   details         The purchase details to check.
     *
     * @return                  True if it's a special product.
     */
    private fun isSpecialPurchase(details: Purchase?): Boolean {

        // Validate the input
        if ((details == null) || (details.sku == null) || (details.sku.isEmpty())) {
            Log.e(TAG, "Cannot check if purchase is special purchase, SKU or purchase was null")
            return false
        }

        val tokenToMatch = details.sku.substringAfterLast(".")

        return listOf(
            BIB_1_YEAR_LAST_SEGMENT, CYC_LAST_SEGMENT, CYSE_LAST_SEGMENT,
            CYC_2_LAST_SEGMENT, CYSE_2_LAST_SEGMENT
        ).contains(tokenToMatch)

    }

    // ---------------------------------------------------------------------------------------------
    // LISTENERS
    // ---------------------------------------------------------------------------------------------

    /**
     * The lambda that will be triggered by the query for inapp purchase history listener.
     *
     */
    private val inAppPurchaseHistoryListener = PurchaseHistoryResponseListener { responseCode, list ->
        var inAppPurchaseHistorySkuArray: MutableList<String> = mutableListOf()
        Log.i(TAG, "Parsing purchase history response...")

        when (responseCode) {
            BillingClient.BillingResponse.OK -> {
                list?.forEach { inAppPurchaseHistorySkuArray.add(it.sku) }
                Log.d(TAG, "- Historic inapps SKUs: ${inAppPurchaseHistorySkuArray.size}")
                Log.v(TAG, "- Historic inapps: $list")
            }
            else -> Log.e(TAG, "- Historic inapps error: $responseCode")
        }
    }

    /**
     * The lambda that will be triggered by the query for subscription purchase history listener.
     *
     */
    private val subscriptionsPurchaseHistoryListener = PurchaseHistoryResponseListener { responseCode, list ->

        Log.i(TAG, "Parsing purchase history response...")

        if (responseCode != 0) {
            Log.e(TAG, "- Historic subscription query response was $responseCode")
        } else {

            Log.d(TAG, "- Historic subscriptions: ${list?.size}")
            val historicSubscriptions: MutableList<PurchasedProduct> = ArrayList()

            for (purchase in list.orEmpty()) {

                // Get product details
                val product = DatabaseController(databaseService).getProduct(purchase.sku)
                if (product != null) {
                    historicSubscriptions.add(
                        PurchasedProduct(
                            purchasableProduct = product, purchaseTimestamp = (purchase.purchaseTime / 1000),
                            seller = PurchasedProduct.Seller.GOOGLE_PLAY,
                            purchaseToken = purchase.purchaseToken
                        )
                    )

                    Log.v(TAG, "-- Subscription: " + purchase.originalJson)

                } else {
                    Log.e(TAG, "-- Could not find product for SKU of ${purchase.sku}")
                }
            }

            // Synchronise with IFS
            synchroniseWithIfs(historicSubscriptions)
        }
    }

    /**
     * Will take the query which returns all details about in-app products available
     * from Google Play.
     *
     */
    private val inAppPurchaseProductDetailsProcessor = SkuDetailsResponseListener { responseCode, skuDetailsList ->

        Log.i(TAG, "Parsing product details response...")

        when (responseCode) {
            BillingClient.BillingResponse.OK -> {

                Log.d(TAG, "- Google Play billing: ${skuDetailsList?.size} product details to process")

                if (!skuDetailsList.isNullOrEmpty()) {

                    // Process every single purchasable item
                    skuDetailsList.forEach { details ->

                        val skuId: String? = details.sku
                        if (skuId != null) {

                            // Get the SKU
                            val product = DatabaseController(databaseService).getProduct(skuId)
                            if (product != null) {

                                // Update the product basics
                                product.priceTag = details.price
                                product.priceMicros = details.priceAmountMicros
                                product.currencyCode = details.priceCurrencyCode
                                product.subsPeriodString = details.subscriptionPeriod

                                product.introductoryPriceMicros = details.introductoryPriceAmountMicros.toLongOrNull()
                                product.introductoryPriceCycles = details.introductoryPriceCycles.toIntOrNull()
                                product.introductoryPricePeriod = getNullOrNotBlank(details.introductoryPricePeriod)
                                product.introductoryPriceTag = getNullOrNotBlank(details.introductoryPrice)
                                product.freeTrialPeriod = getNullOrNotBlank(details.freeTrialPeriod)

                                // Store the currency code
                                if (currencyCode == null) {
                                    currencyCode = details.priceCurrencyCode
                                }

                                // Update the database
                                DatabaseController(databaseService).updateProduct(product)

                                Log.v(TAG, "-- Updated ${details.sku} (${details.price})")

                            } else {

                                Log.w(TAG, "-- Could not find database record for ${details.sku}")
                            }
                        }
                    }
                }

                // Broadcast to update the UI with the new prices
                broadcastHasPrices(PurchasableProductType.INAPPPURCHASE)

            }

            else -> {

                Log.e(TAG, "- Error getting inapp product details from Google Play: Response code $responseCode")
                broadcastPriceUpdateFailure(responseCode)
            }
        }
    }


    /**
     * Will take the query which returns all details about subscriptions available
     * from Google Play.
     *
     */
    private val subscriptionProductDetailsProcessor = SkuDetailsResponseListener { responseCode, list ->

        Log.i(TAG, "Parsing subscription product details response...")

        when (responseCode) {
            BillingClient.BillingResponse.OK -> {

                Log.d(TAG, "- Google Play billing: ${list.size} subscription product details to process")

                if (!list.isNullOrEmpty()) {

                    // Process every single purchasable item
                    for (it in list) {

                        val skuId: String? = it.sku
                        if (skuId != null) {

                            // Get the SKU
                            val product = DatabaseController(databaseService).getProduct(skuId)
                            if (product != null) {

                                // Update the product basics
                                product.priceTag = it.price
                                product.priceMicros = it.priceAmountMicros
                                product.currencyCode = it.priceCurrencyCode
                                product.subsPeriodString = it.subscriptionPeriod

                                product.introductoryPriceMicros = it.introductoryPriceAmountMicros.toLongOrNull()
                                product.introductoryPriceCycles = it.introductoryPriceCycles.toIntOrNull()
                                product.introductoryPricePeriod = getNullOrNotBlank(it.introductoryPricePeriod)
                                product.introductoryPriceTag = getNullOrNotBlank(it.introductoryPrice)
                                product.freeTrialPeriod = getNullOrNotBlank(it.freeTrialPeriod)

                                // Store the currency code
                                if (currencyCode == null) {
                                    currencyCode = it.priceCurrencyCode
                                }

                                // Update the database
                                DatabaseController(databaseService).updateProduct(product)

                                Log.v(TAG, "-- Updated ${it.sku} (${it.price})")


                            } else {
                                Log.w(TAG, "-- Could not find database record for ${it.sku}")
                            }

                        }
                    }
                }

                // Broadcast to update the UI with the new prices
                broadcastHasPrices(PurchasableProductType.SUBSCRIPTION)

            }
            else -> {
                Log.e(TAG, "- Error getting subscription product details from Google Play: Response code $responseCode")
                broadcastPriceUpdateFailure(responseCode)
            }
        }
    }

    // Connect only once all listeners above have been initialised
    init {
        initialiseBillingClient(context)
    }
}
