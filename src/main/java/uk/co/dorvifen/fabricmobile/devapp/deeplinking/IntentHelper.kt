/*
 * Turns deep-link data into intents for StorefrontActivity. openOneLink pulls the percent-decoded
 * af_dp parameter out of a link and returns it as a Uri. Each openStorefront method reads the
 * first path segment, and sometimes later ones, and encodes the destination as an action string
 * plus extras on a new intent that carries FLAG_ACTIVITY_CLEAR_TOP. A missing, empty, unknown or
 * too-short path leaves that intent with no action, so the storefront opens in its default state.
 * The class keeps no state between calls, and each call builds its own intent.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.net.URLDecoder
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

class IntentHelper {

    companion object {
        val TAG = "Fabric.${IntentHelper::class.java.simpleName}"

        const val LMA_THE_MANAGER_UNLOCK_ALL = "lmaTheManagerUnlockAll"
    }

    /**
     * Example: for a host h, the text "/p?af_dp=a%3Ab&x=1" after h becomes the pairs af_dp→"a%3Ab"
     * and x→"1", so this returns Uri "a:b". It returns null when the Uri has no host or no af_dp
     * key.
     */
    fun openOneLink(fullUri: Uri) : Uri? {

        if (fullUri.host != null) {

            // The split on the host uses the full string form, so any scheme, user info or port
            // before the host is discarded.
            val dataString = fullUri.toString()
            // Everything after the first occurrence of the host is treated as the query.
            val splitString = dataString.split(fullUri.host!!, limit = 2)
            // The path and the leading "?" are dropped, so the first parameter's key can match
            // "af_dp" too.
            val params = splitString.last().substringAfter("?").split("&")

            // If a key appears more than once, the later value overwrites the earlier one.
            val paramsMap: MutableMap<String, String> = mutableMapOf()
            params.forEach { param ->
                val splitParams = param.split("=")
                // A parameter with no "=" gets an empty value; values keep any further "="
                // characters intact.
                paramsMap.put(splitParams[0], param.substringAfter("=", ""))
            }

            val deepLink = paramsMap["af_dp"]

            if (deepLink != null) {
                // URLDecoder also turns "+" into a space, so an encoded link that contains "+"
                // changes.
                val deepLinkUri = Uri.parse(URLDecoder.decode(deepLink, "UTF-8"))
                return deepLinkUri
            }

        }
        return null
    }

    // Storefront link paths:
    // /marketing/backissues      // Complete your collection popup (CYC)
    // /marketing/completeyourcollection      // Complete your collection (CYC)
    // /marketing/completeyourspecials         // Complete your specials / complete your SE collection (CYSE)
    // /marketing/subscription  // Subscriptions Screen (open SUBS tab)
    // /marketing/backissuebundle   // Backissuebundle screen
    // /marketing/more      // More screen (open MORE tab)
    fun openStorefrontFabricLink(context: Context, path: List<String>? = null) : Intent {

        // Every branch returns this intent. The path only sets its action and extras.
        var intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.count() == 0) {
            return intent
        }

        val firstPath = path.first()

        if (firstPath == "marketing") {

            // "marketing" with no second segment matches, but it leaves the intent without an
            // action.
            if (path.count() > 1) {
                val secondPath = path.get(1)
                if (secondPath == "backissuebundle") {
                    intent.action = "bibPopup"
                } else if (secondPath == "completeyourcollection" || secondPath == "backissues") {
                    // Both "completeyourcollection" and "backissues" open the same popup.
                    intent.action = "cycPopup"
                } else if (secondPath == "completeyourspecials") {
                    intent.action = "cysePopup"
                } else if (secondPath == "more") {
                    intent.action = "switchTab"
                    intent.putExtra("tabTitle","More")
                } else if (secondPath == "subscription") {
                    intent.action = "switchTab"
                    intent.putExtra("tabTitle","Subscribe")
                } else {
                    Log.e(TAG, "Unhandled marketing storefront link: $secondPath")
                }
            }

        } else if (firstPath == "voda") {
            // The thirdPartyCode extra is the matched segment itself, so here it is always "voda".
            intent.action = "thirdPartyOffer"
            intent.putExtra("thirdPartyCode", firstPath)
        } else if (firstPath == "specialfeature") {
            // A "specialfeature" link with no screen id falls through with no action.
            if (path.count() > 1) {
                val dynamicScreenId = path.get(1)
                intent.action = "openDynamicScreen"
                intent.putExtra("dynamicScreenID", dynamicScreenId)
            }
        } else if (firstPath == "ms") {
            // My issues
            intent.action = "switchTab"
            intent.putExtra("tabTitle","Library")
        } else {
            // Unknown first segments are only logged. The caller still gets the plain storefront
            // intent.
            Log.e(TAG, "Unhandled storefront link: $firstPath")
        }

        return intent
    }

    // Maps APS storefront deep link paths onto storefront intents
    fun openStorefrontApsLink(context: Context, path: List<String>? = null) : Intent {

        var intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.count() == 0) {
            return intent
        }

        val firstPath = path.first()

        if (firstPath == "mfs") {
            // More screen
            intent.action = "switchTab"
            intent.putExtra("tabTitle","More")
        } else if (firstPath == "subs") {
            // Subs screen
            intent.action = "switchTab"
            intent.putExtra("tabTitle","Subscribe")
        } else if (firstPath == "pginissue") {

            // At least five segments are needed. Only index 2 (issue) and index 4 (page) are read.
            // For example, [pginissue, x, 123, y, 7] gives issueId "123" and pageInIssue "7".
            // Shorter paths get no action.
            if (path.count() > 4) {
                val issueId = path.get(2)
                val pageInIssueId = path.get(4)

                intent.action = "issueDeeplink"
                intent.putExtra("issueId", issueId)
                intent.putExtra("pageInIssue", pageInIssueId)
            }

        } else if (firstPath == "se") {
            // Specials screen
            intent.action = "broadcastFilterChangeTab"
            // The filter value comes from a string resource, so it follows the app's localised
            // label rather than a fixed key.
            intent.putExtra("filter", context.getString(R.string.library_screen_issue_filter_specials))
        } else if (firstPath == "backissues" || firstPath == "cyc") {
            // CYC popup
            intent.action = "cycPopup"
        } else if (firstPath == "cyse") {
            // CYSE popup
            intent.action = "cysePopup"
        } else if (firstPath == "1yearbundle") {
            // BIB pop-up
            intent.action = "bibPopup"
        } else if (firstPath == "ms") {
            // My issues
            intent.action = "switchTab"
            intent.putExtra("tabTitle","Library")
        } else if (firstPath == "weba") {
            // Library dynamic screen
            intent.action = "openDynamicScreen"
            intent.putExtra("dynamicScreenID", "library")
        } else if (firstPath == "dc") {
            // Data capture form
            intent.action = "showDatacapture"
        } else if (firstPath == "inc" || firstPath == "rate") {
            // These links are recognised but only logged, so they open the default storefront.
            Log.e(TAG, "Recognised, but unsupported storefront link: $firstPath")
        } else {
            Log.e(TAG, "Unhandled storefront link: $firstPath")
        }

        return intent
    }

    // Maps web front end paths onto storefront intents
    fun openStorefrontFromWebPath(context: Context, path: List<String>? = null) : Intent {

        var intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.count() == 0) {
            return intent
        }

        val firstPath = path.first()
        // This when has no else branch. An unknown segment, like "home", returns the plain intent
        // with no log.
        when (firstPath) {
            "home" -> {
                // Do nothing! This is already the home page
            }
            "subscribe" -> {
                // subscribe tab
                intent.action = "switchTab"
                intent.putExtra("tabTitle","Subscribe")
            }
            "more" -> {
                // more tab
                intent.action = "switchTab"
                intent.putExtra("tabTitle","More")
            }
            "issue" -> {
                // A bare "issue" segment without an id sets no action.
                if (path.count() > 1) {
                    val issueId = path.get(1)
                    intent.action = "issueDeeplink"
                    intent.putExtra("issueId", issueId)
                }
            }
        }

        return intent
    }


    // Only the LMA build is authorised to handle these links
    fun openTheManagerStorefrontLink(context: Context, path: List<String>? = null) : Intent {

        val cannotAuthenticate: Boolean = "com.dorvifen.bbchistorymag" != "lma.themanager"
        // When cannotAuthenticate is true, the path is ignored and a plain storefront intent is
        // returned.
        if (cannotAuthenticate) {
            Log.e(TAG, "Bundle ID not authorised to view this offer")
            val intent = Intent(context, StorefrontActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return intent
        }

        var intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.count() == 0) {
            return intent
        }

        val firstPath = path.first()

        // "unlocksub" and "unlockissue" both need an alias in the second segment and set no action
        // without it. "unlockall" needs nothing more.
        if (firstPath == "unlocksub") {
            // Unlock Special subscription
            if (path.count() > 1) {
                intent.action = "specialSubscriptionPopup"
                intent.putExtra("specialSubscriptionAlias", path.get(1))
            }
        } else if (firstPath == "unlockissue") {
            // Unlock Special issue
            Log.i(TAG, "LMA Link: Unlock issue")
            if (path.count() > 1) {
                intent.action = "unlockSingle"
                intent.putExtra("specialIapAlias", path.get(1))
            }
        } else if (firstPath == "unlockall") {
            // Unlock all pages
            Log.i(TAG, "LMA Link: Unlock all issues")
            intent.action = "unlockAllIssues"
        } else {
            Log.e(TAG, "Unhandled storefront link: $firstPath")
        }

        return intent
    }

    /**
     * The first segment is taken as a product identifier. It is looked up in the database, and
     * that lookup decides between a bundle purchase and a subscription purchase.
     */
    fun openStorefrontBuySubscription(context: Context, path: List<String>? = null) : Intent {

        var intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.count() == 0) {
            return intent
        }

        val productIdentifierFromDeeplink = path.first()

        // Query the Realm to find out what this is a link to: An IAP or a (buyable) subscription?
        val databaseController = DatabaseController(RealmDatabaseService()) // FIXME Is this too many instances of the Realm service?
        // If no product is found for the identifier, the plain storefront intent is returned.
        val product = databaseController.getProduct(productIdentifierFromDeeplink)
        if (product != null) {
            // The sku extra is the raw path segment, not a value read back from the product. Any
            // other product type leaves no action.
            when (product.productType) {
                PurchasableProductType.INAPPPURCHASE -> {
                    intent.action = "purchaseBundle"
                    intent.putExtra("sku", productIdentifierFromDeeplink)
                }
                PurchasableProductType.SUBSCRIPTION -> {
                    intent.action = "purchaseSubscription"
                    intent.putExtra("sku", productIdentifierFromDeeplink)
                }
                else -> {
                }
            }
        }

        return intent
    }
}
