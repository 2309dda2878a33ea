/*
 * Synchronises this device's purchases with the remote IFS purchase service for one publication,
 * so that issues bought under any linked IFS user ID are marked as owned locally. syncWithIfs
 * starts a background thread because every web call here is synchronous. getOrCreateUserIds
 * resolves the IDs, caching them in ifsUserIds. Each ID's entitlements are then fetched by
 * getIfsPurchases and the unowned issues are saved as owned. registerPurchases sends untagged
 * subscriptions under the first ID. A local "issueModified" broadcast goes out when anything was
 * claimed, and FlexHelper runs last. getIfsPurchases reads ifsUserIds[0], so the cache must be
 * filled before it runs.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.managers.getStringOrNull
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

/**
 * Works for a single publication: publicationId is put into the entitlement request URL and into
 * every purchase registration payload.
 */
class IFSHelper(private val publicationId: Int) {

    companion object {
        val TAG = "Fabric." + IFSHelper::class.java.simpleName

        /**
         * Read again from the string resource on every access, through the backend singleton,
         * rather than stored once.
         */
        val IFS_ROOT: String get() = FabricMobileBackend.getInstance()!!.getString(R.string.ifs_root_url)
        const val IFS_REGISTER_USER_PATH = "api/Authentication/RegisterAnonymousUser"
        const val IFS_GET_USER_FOR_RECEIPT_PATH = "api/Purchase/GetUserIdForSellerReceipt"
        const val IFS_REQUEST_PURCHASES = "api/ContentAccess/MergedFromAllSellers"
        const val IFS_SEND_PURCHASE = "api/Purchase/StoreGooglePurchase"

        const val FIELD_PURCHASED_SUBS = "PurchasedSubscriptions"
        const val FIELD_PURCHASED_SINGLES = "PurchasedSingleIssues"
        const val FIELD_ALLOWED_ISSUES = "AllowedIssuesIds"
        const val FIELD_ISSUE_IDS = "AllowedIssuesIds"
        const val FIELD_START_DATE = "StartDate"
        const val FIELD_END_DATE = "EndDate"
        const val FIELD_ID = "Id"
        const val FIELD_ISSUE_SKU = "SellerIssueId"
        const val FIELD_PURCHASE_DATE = "PurchaseDate"
        const val FIELD_PREFERRED_IFS_ID = "PreferredIfsId"
        const val FIELD_SUB_START = "LastSubscriptionStartDate"
        const val FIELD_SUB_END = "LastSubscriptionEndDate"
        const val FIELD_ISSUE_ID = "IssueId"

    }

    /**
     * Each helper owns one web service and one database service; a fresh DatabaseController wraps
     * databaseService for each database call below.
     */
    private var webService = VolleyWebService()
    val databaseService = RealmDatabaseService()

    /**
     * Cache of resolved IDs for the life of this instance; once it is non-empty,
     * getOrCreateUserIds returns it without touching the database or the network.
     */
    private var ifsUserIds: List<String> = listOf()

    fun syncWithIfs(purchasedProducts: List<PurchasedProduct>, context: Context) {
        Log.i(TAG, "Synchronising purchases with IFS")
        // The sync returns at once; everything below runs on the new thread, which blocks on each
        // network request in turn.
        thread {
            // This local copy hides the field of the same name; on success it holds the same list,
            // because getOrCreateUserIds stores what it returns.
            val ifsUserIds = getOrCreateUserIds(purchasedProducts)
            var claimedIssues = 0
            if (ifsUserIds.isNotEmpty()) {

                // Grant user access to anything referenced by the IFS ID(s)
                for (ifsUserId in ifsUserIds) {
                    val ifsIssuesToClaim = getIfsPurchases(ifsUserId)
                    // Only issues not yet owned are updated and counted, so claimedIssues counts
                    // just the newly gained issues that trigger the reload broadcast.
                    for (ifsIssue in ifsIssuesToClaim.filterNot { it.owned }) {
                        ifsIssue.owned = true
                        DatabaseController(databaseService).updateIssue(ifsIssue)
                        claimedIssues += 1
                    }
                }

                // Register any purchases using a valid IFS ID
                registerPurchases(ifsUserIds[0])

                // If the current user has acquired any new issues, tell the library
                // to reload to show those issues:
                if (claimedIssues > 0) {
                    val iLibIntent = Intent("issueModified")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(iLibIntent)
                }

            } else {
                Log.e(TAG, "List of current or generated IDs from IFS was empty")
                // Leaving the thread here also skips the FlexHelper call below, so that step runs
                // only when at least one IFS ID was found.
                return@thread
            }

            val flexHelper = FlexHelper()
            flexHelper.getFlexId(context)

        }
    }

    /**
     * Tries sources in a fixed order and stops at the first that gives a result: cached field,
     * stored preference, IDs gathered from purchases, then a newly registered anonymous ID.
     */
    private fun getOrCreateUserIds(purchasedProducts: List<PurchasedProduct>): List<String> {
        Log.i(TAG, "Getting or creating IFS user id")
        if (ifsUserIds.isNotEmpty()) {
            return ifsUserIds
        } else {
            val preferredUserId = getPreferredIfsId()
            if (!preferredUserId.isNullOrBlank()) {
                ifsUserIds = listOf(preferredUserId)
                return ifsUserIds
            }

            val allUserIds = getAllIfsIds(purchasedProducts)
            if (allUserIds.isNotEmpty()) {
                // Storing the top-ranked ID as preferred means a later instance takes the cheap
                // preference path instead of repeating the receipt lookups.
                setPreferredIfsId(allUserIds[0])
                ifsUserIds = allUserIds
                return allUserIds
            }

            val newUserId = createNewIfsId()
            if (!newUserId.isNullOrBlank()) {
                setPreferredIfsId(newUserId)
                ifsUserIds = listOf(newUserId)
                return ifsUserIds
            }
        }

        // Reached only when all three sources fail; the empty list is not cached, so the next sync
        // tries again.
        return listOf()
    }

    /**
     * Request a new anonymous IFS ID
     * Returns null if an ID cannot currently be obtained
     */
    private fun createNewIfsId(): String? {
        // The registration call is a POST whose body is just {"blank": true}.
        val createUserData = JSONObject().put("blank", true)
        val ifsResponse = WebServiceController(webService)
            .postSyncString(
                "$IFS_ROOT/$IFS_REGISTER_USER_PATH",
                createUserData
            )

        // A null or empty response becomes null; otherwise the quotes around the returned ID are
        // removed.
        return if (!ifsResponse.isNullOrEmpty()) {
            ifsResponse.sanitiseIfsId()
        } else {
            Log.e(TAG, "Could not create an IFS id")
            null
        }
    }

    /**
     * Returns a list of all IFS IDs for the current user on this device
     */
    private fun getAllIfsIds(purchases: List<PurchasedProduct>): List<String> {
        // Dictionary of item.id and count. Highest count wins
        val ifsIdCounts = mutableMapOf<String, Int>()
        for (purchase in purchases) {
            val ifsId = purchase.ifsId
            if (!ifsId.isNullOrBlank()) {
                ifsIdCounts[ifsId] = (ifsIdCounts[ifsId] ?: -1) + 1
            }
        }

        // Purchases are checked newest first; this fixes the order in which new IDs found by
        // receipt lookup enter the count map.
        val sortedPurchases = purchases.sortedByDescending { it.purchaseTimestamp }

        for (purchase in sortedPurchases) {
            val purchaseToken = purchase.purchaseToken
            // Only purchases with no IFS ID but with a token trigger a lookup, and each one is a
            // separate blocking request.
            if (purchase.ifsId.isNullOrBlank() && !purchaseToken.isNullOrBlank()) {
                // Try and obtain IFS ID from sellerReceipt which may be a purchase token
                val userId = WebServiceController(webService).getStringSync("$IFS_ROOT/$IFS_GET_USER_FOR_RECEIPT_PATH?sellerReceipt=$purchaseToken")
                if (!userId.isNullOrBlank()) {
                    // Strip the surrounding quotation marks from the IFS response
                    val sanitisedUserId = userId.sanitiseIfsId()

                    if (sanitisedUserId.isNotBlank()) {
                        ifsIdCounts[sanitisedUserId] = (ifsIdCounts[sanitisedUserId] ?: 0) + 1
                    }
                }
            }
        }

        @Suppress("RedundantLambdaArrow")
        return ifsIdCounts.toList().sortedByDescending { (_, value) -> value }.toMap().keys.toList()
    }

    /**
     * Retrieve all purchases that have been made by the IFS purchase ID
     */
    private fun getIfsPurchases(ifsUserId: String): Set<Issue> {
        Log.i(TAG, "Requesting IFS purchases for user")

        // The user ID and the publication ID are path segments, in that order.
        val requestUrl = "$IFS_ROOT/$IFS_REQUEST_PURCHASES/$ifsUserId/$publicationId"
        val ifsResponse = WebServiceController(webService).getJsonObjectSync(requestUrl)

        // A null response gives an empty set, so nothing is claimed for this ID.
        if (ifsResponse != null) {
            var issuesToClaim = mutableSetOf<Issue>()

            if (ifsResponse.has(FIELD_PURCHASED_SUBS)) {
                // A set, so identical subscription periods in the response are handled only once.
                val subscriptionPeriods = mutableSetOf<Triple<String, String, String>>()
                val ifsSubPurchases = ifsResponse.getJSONArray(FIELD_PURCHASED_SUBS)
                Log.i(TAG, "- Claiming issues for ${ifsSubPurchases.length()} purchased subscriptions from IFS...")
                for (sIndex in 0 until ifsSubPurchases.length()) {
                    val ifsSubPurchase = ifsSubPurchases.getJSONObject(sIndex)
                    // An entry missing its ID, start or end is skipped entirely.
                    val ifsSubId = ifsSubPurchase.getStringOrNull(FIELD_ID) ?: continue
                    val ifsStartDate = ifsSubPurchase.getStringOrNull(FIELD_START_DATE) ?: continue
                    val ifsEndDate = ifsSubPurchase.getStringOrNull(FIELD_END_DATE) ?: continue

                    subscriptionPeriods.add(Triple(ifsSubId, ifsStartDate, ifsEndDate))
                }

                for (subscriptionPeriod in subscriptionPeriods) {
                    // A period whose start or end is "0" or blank is skipped, because it cannot be
                    // turned into a timestamp window.
                    if (!subscriptionPeriod.second.isNullOrBlank() &&
                        subscriptionPeriod.second != "0" &&
                        subscriptionPeriod.third != "0" &&
                        !subscriptionPeriod.third.isNullOrBlank()) {
                        // Only use entries with usable start and end dates:

                        val subscriptionStartTimestamp = subscriptionPeriod.second.timestampFromDateString() / 1000L
                        val subscriptionEndTimestamp = subscriptionPeriod.third.timestampFromDateString() / 1000L

                        // Get the product for the IFS entry from its ID
                        val product = DatabaseController(databaseService).getProduct(subscriptionPeriod.first) ?: continue
                        Log.v(TAG, "- Claiming issues for purchased sub ${product.productSku}")
                        Log.v(TAG, "-- Start: ${subscriptionPeriod.second} ($subscriptionStartTimestamp)")
                        Log.v(TAG, "-- End: ${subscriptionPeriod.third} ($subscriptionEndTimestamp)")

                        // Put the IFS user ID on the matching local purchase if it has none
                        val purchase = DatabaseController(databaseService).getPurchase(product.productSku, subscriptionStartTimestamp)
                        if (purchase != null && purchase.ifsId.isNullOrBlank()) {
                            purchase.ifsId = ifsUserId
                            DatabaseController(databaseService).updatePurchase(purchase)
                        }

                        // Get issues by retrieving all issues published during that start/stop time:
                        val issues = DatabaseController(databaseService).getIssues(publishedAfter = subscriptionStartTimestamp, publishedBefore = subscriptionEndTimestamp)
                        if (issues.isEmpty()) {
                            val duration = subscriptionEndTimestamp - subscriptionStartTimestamp
                            // Whole-unit buckets for the log message, e.g. 90000 seconds falls in
                            // the days range and prints "1 days"; the else branch catches negative
                            // durations, where the end is before the start.
                            val durationString = when (duration) {
                                in 0..59 -> {
                                    "$duration seconds"
                                }
                                in 60..3599 -> {
                                    "${duration/60} minutes"
                                }
                                in 3600..86399 -> {
                                    "${duration/3600} hours"
                                }
                                in 86400..604799 -> {
                                    "${duration/86400} days"
                                }
                                in 604800..Long.MAX_VALUE -> {
                                    "${duration/604800} weeks"
                                }
                                else -> {
                                    "$duration seconds..?"
                                }
                            }
                            Log.w(TAG, "-- Could not find any issues published in the $durationString between subscription starting and ending.")
                        }

                        // A SKU ending in ".prev12months" also entitles the user to unowned issues
                        // published in the calendar year before the subscription start.
                        if (product.productSku.substringAfterLast(".") == "prev12months") {
                            Log.i(TAG, "- Back issue bundle entitlements...")
                            val calendar: Calendar = Calendar.getInstance()
                            // Calendar works in milliseconds, so the seconds value is scaled back
                            // up before one year is subtracted.
                            calendar.timeInMillis = subscriptionStartTimestamp * 1000L
                            calendar.add(Calendar.YEAR, -1)

                            for (issue in DatabaseController(databaseService).getIssues(owned = false, publishedAfter = calendar.timeInMillis / 1000L, publishedBefore = subscriptionStartTimestamp)) {
                                Log.v(TAG, "- ${issue.productSku}")
                                issuesToClaim.add(issue)
                            }
                        }

                        // The count covers only the subscription-window issues, not the back-issue
                        // bundle added above.
                        Log.v(TAG, "- Issues to claim in this subscription: ${issues.size}")
                        for (issue in issues) {
                            Log.v(TAG, "- ${issue.productSku}")
                            issuesToClaim.add(issue)
                        }
                    }
                }
            }
            if (ifsResponse.has(FIELD_PURCHASED_SINGLES)) {
                val ifsPurchases = ifsResponse.getJSONArray(FIELD_PURCHASED_SINGLES)
                Log.i(TAG, "- Claiming ${ifsPurchases.length()} single issue purchases from IFS...")
                for (pIndex in 0 until ifsPurchases.length()) {
                    val ifsPurchase = ifsPurchases.getJSONObject(pIndex)

                    val purchasedIssueSku = ifsPurchase.getStringOrNull(FIELD_ISSUE_SKU) ?: continue
                    val purchasedIssue = DatabaseController(databaseService)
                        .getIssue(productSku = purchasedIssueSku)

                    if (purchasedIssue != null) {
                        // Already-owned issues are not claimed again, but their local purchase is
                        // still tagged with an IFS ID below.
                        if (!purchasedIssue.owned) { issuesToClaim.add(purchasedIssue) }

                        // Find the purchase and add the IFS id
                        val purchaseDateString = ifsPurchase.getStringOrNull(FIELD_PURCHASE_DATE)
                        if (!purchaseDateString.isNullOrEmpty()) {
                            // Seconds, to match the purchase timestamps stored in the database.
                            val purchaseDateLong = purchaseDateString.timestampFromDateString() / 1000L

                            // Find a purchase with the same product SKU and timestamp
                            var localPurchase = DatabaseController(databaseService)
                                .getPurchase(purchasedIssueSku, purchaseDateLong)

                            // If not found, try again one hour earlier
                            if (localPurchase == null) {
                                // The parsed timestamp has the London offset added, one hour in
                                // summer time, so this second lookup matches a local purchase
                                // recorded 3600 seconds earlier.
                                localPurchase = DatabaseController(databaseService)
                                    .getPurchase(purchasedIssueSku, purchaseDateLong - 3600)
                            }

                            if (localPurchase != null) {
                                // Update the found purchase with the user ID
                                if (localPurchase.ifsId.isNullOrEmpty()) {
                                    // This uses the cached first ID, not the ifsUserId being
                                    // queried, so the field must already be filled, which
                                    // getOrCreateUserIds does on each successful path.
                                    localPurchase.ifsId = ifsUserIds[0]
                                    DatabaseController(databaseService).updatePurchase(localPurchase)
                                }
                            } else {
                                Log.w(TAG, "-- Could not place an IFS id on purchase for sku $purchasedIssueSku with supplied purchase date.")
                            }
                        }
                    } else {
                        Log.e(TAG, "-- Could not find issue for SKU of $purchasedIssueSku")
                    }
                }
            }
            if (ifsResponse.has(FIELD_ALLOWED_ISSUES)) {
                val allowedIssueIds = ifsResponse.getJSONArray(FIELD_ALLOWED_ISSUES)
                Log.i(TAG, "- Claiming ${allowedIssueIds.length()} allowed issues from IFS")

                for (aIndex in 0 until allowedIssueIds.length()) {
                    // Allowed issues come back as integer IDs, while local issues are looked up by
                    // their string form.
                    val issueId = allowedIssueIds.getInt(aIndex)
                    val issue = DatabaseController(databaseService).getIssue(id = issueId.toString())
                    if (issue != null) {
                        if (!issue.owned) {
                            Log.v(TAG, "-- Claiming $issueId")
                            issuesToClaim.add(issue)
                        } else {
                            Log.v(TAG, "-- Issue $issueId already owned")
                        }
                    } else {
                        Log.e(TAG, "-- Could not find issue for ID of $issueId")
                    }
                }
            }
            Log.i(TAG, "- Claimed ${issuesToClaim.size} previously unowned issues from IFS")
            for (it in issuesToClaim) {
                Log.v(TAG, "-- ${it.id}")
            }
            // The set may hold owned issues from subscription windows and bundles; the caller
            // filters them out.
            return issuesToClaim
        } else {
            return emptySet()
        }
    }

    private fun registerPurchases(ifsUserId: String): Boolean {
        // Only subscriptions whose ifsId is null qualify; a purchase holding an empty string is
        // not selected.
        val purchasesToRegister = DatabaseController(databaseService).getPurchases().filter {
            it.ifsId == null &&
            it.purchasableProduct.productType == PurchasableProductType.SUBSCRIPTION
        }

        for (purchase in purchasesToRegister) {
            Log.v(TAG, "Would register ${purchase.purchasableProduct}")
            // The format uses slashes, the default locale and the device's default time zone; it
            // is built again for every purchase.
            val dateFormat = SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault())
            // purchaseTimestamp is in seconds and format expects milliseconds.
            val dateStr = dateFormat.format(purchase.purchaseTimestamp * 1000L)

            val postData = JSONObject()
            postData.put("UserId", ifsUserId)
            postData.put("MagazineId", publicationId)
            postData.put("ProductId", purchase.purchasableProduct.productSku)
            postData.put("PurchaseToken", purchase.purchaseToken)
            postData.put("PurchaseDate", dateStr)
            // This posts through webService directly rather than through WebServiceController.
            val ifsRegisterPurchase = webService.postSyncJson(
                "$IFS_ROOT/$IFS_SEND_PURCHASE",
                postData
            )

            // Mark the purchase as accepted by IFS:
            if (ifsRegisterPurchase != null && ifsRegisterPurchase.has("SubscriptionEndDate")) {
                purchase.ifsId = ifsUserId
                DatabaseController(databaseService).updatePurchase(purchase)
            }

            Log.i(TAG, "Purchase register response: $ifsRegisterPurchase")
        }
        // Returns true on every path, and syncWithIfs ignores the result.
        return true
    }

    // Strip the surrounding quotation marks from an IFS response
    private fun String.sanitiseIfsId(): String {
        // Strips a quote only when both ends have one, e.g. "\"abc\"" becomes abc while "\"abc" is
        // unchanged.
        return this.removeSurrounding("\"")
    }

    @Throws(ParseException::class)
    private fun String.timestampFromDateString(): Long {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        df.timeZone = TimeZone.getTimeZone("gmt")
        val date = df.parse(this)
        val ukTimeZone = TimeZone.getTimeZone("Europe/London")
        val offsetInMsForCovers = ukTimeZone.getOffset(date.time)
        return date.time + offsetInMsForCovers
    }

    /**
     * Opens its own RealmDatabaseService instead of using databaseService, and returns a blank
     * stored value as null.
     */
    fun getPreferredIfsId() : String? {
        val databaseController = DatabaseController(RealmDatabaseService())
        val preferredId = databaseController.getStringPreference(FIELD_PREFERRED_IFS_ID)
        return if (!preferredId.isNullOrBlank()) {
            preferredId
        } else {
            null
        }
    }

    /**
     * Null is stored as an empty string, which getPreferredIfsId then reads back as null.
     */
    private fun setPreferredIfsId(ifsId: String?) {
        val databaseController = DatabaseController(RealmDatabaseService())
        databaseController.setStringPreference(FIELD_PREFERRED_IFS_ID, ifsId ?: "")
    }


}
