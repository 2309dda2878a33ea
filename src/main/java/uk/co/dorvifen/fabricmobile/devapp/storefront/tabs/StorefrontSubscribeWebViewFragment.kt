package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.json.JSONObject

import java.math.BigDecimal

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.SubscriptionTerm
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.SubscribeWebClient

class StorefrontSubscribeWebViewFragment : StorefrontFragment() {
    /**
     * Each database read wraps this one service in a new DatabaseController.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    /**
     * Snapshot taken in onCreateView; JavaScript product indices are resolved against its
     * purchasable products list, while some senders re-read the page from the database instead.
     */
    private var thisSubsPage: SubscriptionPage? = null
    private lateinit var webView : WebView
    private lateinit var broadcastReceiver : BroadcastReceiver
    /**
     * Checked first by getAverageIssuePricePair; while it is null the pair is recomputed from the
     * stored products on every call.
     */
    private var averageIssuePrice : Pair<String, Long>? = null

    // Initialise stuff. Add a broadcast receiver to catch any incoming price updates or feed refreshes.
    override fun onCreate(savedInstanceState: Bundle?) {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts with no context or intent are ignored; every handled action simply
                // reloads the subscribe URL.
                if (intent != null && context != null) {
                    when (intent.action) {
                        "onFeedRefresh", "refreshWebViews" -> {
                            refreshContent()
                        }
                        "onPrices" -> {
                            Log.i(TAG, "App now has prices. Refreshing content")
                            refreshContent()
                        }
                    }
                }
            }
        }

        // One IntentFilter is registered per action, all pointing at the same receiver, so the
        // single unregisterReceiver call in onDestroy removes all three.
        val eventsToListenFor = ArrayList<String>()
        eventsToListenFor.add("onFeedRefresh")
        eventsToListenFor.add("onPrices")
        eventsToListenFor.add("refreshWebViews")
        for (theEvent in eventsToListenFor) {
            // The application context's LocalBroadcastManager is used, and the fragment must
            // already have an activity here or the !! throws.
            LocalBroadcastManager.getInstance(activity!!.applicationContext)
                    .registerReceiver(broadcastReceiver, IntentFilter(theEvent))
        }

        // Registration happens before the superclass onCreate, so broadcasts sent during the rest
        // of creation already reach the receiver.
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // If the fragment has no activity by now the receiver is not unregistered.
        activity?.let { LocalBroadcastManager.getInstance(it.applicationContext).unregisterReceiver(broadcastReceiver) }
        super.onDestroy()
    }

    // Inflate the layout, grab the WebView and load the subscription page details.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_storefront_webview, container, false)

        // The WebView id comes from a different R class than the layout; the cast fails if that
        // view is not a WebView.
        webView = v.findViewById<View>(com.dorvifen.bbchistorymag.R.id.wv_webview) as WebView
        // Read once per view creation, so product index lookups use the page as it was when the
        // view was built.
        thisSubsPage = DatabaseController(databaseService).getSubscriptionPage()
        return v
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) { //Takes place after onCreateView. And so let's lay out the gubbins.
        super.onViewStateRestored(savedInstanceState)
        // Runs after onCreateView, so webView is initialised before setupWebView touches its
        // settings.
        setupWebView()
    }


    override fun refreshContent() {
        Log.d(TAG, "Reloading content...")
        refresh()
    }

    // Load the webview's home URL.
    internal fun refresh() {
        // Broadcasts can arrive while the fragment has no view; returning here avoids loading into
        // a WebView that is not shown or not yet set.
        if (view == null) return
        // The context is null when the fragment is detached, in which case nothing is loaded.
        val url = context?.getString(R.string.subscribe_url)
        if (url != null) {
            webView.loadUrl(url)
        }
    }

    // Load up the WebView with all the gubbins.
    private fun setupWebView() {
        Log.i(TAG, "Setting up subscribe web view")
        // First, grab the URL to load in.
        val webUrl : String? = context?.getString(R.string.subscribe_url)

        val webSettings = webView.settings
        // JavaScript must be on both for the page's own scripts and for the "javascript:"
        // callbacks pushed through loadUrlIntoWebview.
        webSettings.javaScriptEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.loadWithOverviewMode = true
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // handleUrl receives every URL the page navigates to and decides whether it is an app
        // command or an external link.
        val webClient = object : SubscribeWebClient(webView.context) {
            override fun handleUrl(url: String, view: WebView?) : Boolean {
                if (url.startsWith("appcall://")) {
                    val theString = url.substring(10) // dispose of the "appcall://" prefix
                    val components: List<String> = theString.split("/")
                    if (components.isEmpty()) {
                        Log.w(SubscribeWebClient.TAG, "No strings left...")
                        return false
                    }
                    // The first path segment names the command; the commands that act on a product
                    // read the product index from the second segment.
                    when (components[0]) {
                        "getFullSubsPromoText" -> {
                            sendSubscriptionPagePromoText()
                            return true
                        }
                        "refreshPage" -> {
                            refresh()
                            return true
                        }
                        "purchaseSubsProduct" -> {
                            val subId = components[1]
                            purchaseProduct(subId)
                            return true
                        }
                        "subscriberLogin" -> {
                            // Login and more-info requests are broadcast using the web client's
                            // own context rather than the fragment's.
                            subscriberLogin(webClientContext)
                            return true
                        }
                        "getSubsPageProductPrice" -> {
                            val subId = components[1]
                            sendSubsProductPrice(subId)
                            return true
                        }
                        "getSubsPercentageSavings" -> {
                            val subId = components[1]
                            sendSavingsPercent(subId)
                            return true
                        }
                        "loadMoreInfoSubs" -> {
                            loadMoreInfo(webClientContext)
                            return true
                        }
                        "getMagIssueFrequency" -> {
                            sendMagIssueFrequency()
                            return true
                        }
                        "getIssuePrice" -> {
                            sendIssuePrice()
                            return true
                        }
                        "getSubsProductName" -> {
                            val subId = components[1]
                            sendSubsProductName(subId)
                            return true
                        }
                        "getSubsPromoText" -> {
                            val subId = components[1]
                            sendSubsProductPromoText(subId)
                            return true
                        }
                        else -> {
                            // Unrecognised commands still return true, so the navigation is
                            // consumed, and a "debugDialog" broadcast reports the missing command
                            // name.
                            val i = Intent("debugDialog")
                            i.putExtra("debugString", "Missing func: ${components[0]}")
                            LocalBroadcastManager.getInstance(webClientContext).sendBroadcast(i)
                            return true
                        }
                    }
                } else {
                    // Any URL that is not an app command is handed to another app through
                    // ACTION_VIEW instead of being loaded in this WebView.
                    val launchIntent = Intent(Intent.ACTION_VIEW)
                    launchIntent.data = Uri.parse(url)
                    startActivity(launchIntent)
                    return true
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a failed main-frame load swaps in the bundled offline page; failures of
                // images or scripts inside the page are left alone.
                if(view != null && request?.isForMainFrame == true) {
                    view.loadUrl("file:///android_asset/noconnection.html")
                }
            }
        }
        webView.webViewClient = webClient

        // Initial load of the subscribe page; without a context no page is loaded until a later
        // refresh.
        if (webUrl != null) {
            webView.loadUrl(webUrl)
        }
    }

    fun purchaseProduct(productIdentifier: String) {
        // The analytics event is logged before the index is resolved, so it is recorded even when
        // no product is found and nothing is broadcast.
        FabricEventLogger.getInstance(context!!).logAction("Component - Subscribe", "Button tapped", "Subscribe")
        val productToPurchase = getProductFromJavascriptIdentifier(productIdentifier)
        if(productToPurchase != null) {
            val purchaseIntent = Intent("purchaseSubscription")
            // Only the SKU travels in the "purchaseSubscription" broadcast; whatever listens for
            // it starts the actual purchase.
            purchaseIntent.putExtra("sku", productToPurchase.productSku)
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(purchaseIntent)
        }
    }

    // The most common price tag / price pair among the in-app purchase products.
    private fun getAverageIssuePricePair(): Pair<String, Long>? {
        val cachedPrice = averageIssuePrice
        if(cachedPrice != null) {
            return cachedPrice
        }

        // Only in-app purchase products count towards the single-issue price; subscription
        // products are left out.
        val theProducts = DatabaseController(databaseService).getProducts().filter { it.productType == PurchasableProductType.INAPPPURCHASE }
        // Counts each distinct (price tag, micros) pair; for example three products at ("£4.99",
        // 4990000) and one at ("£5.99", 5990000) give counts 3 and 1, and the first pair is
        // chosen.
        val characterCounts = theProducts.map { Pair(it.priceTag, it.priceMicros) }.groupingBy { it }.eachCount()
        if (characterCounts.isEmpty()) return null
        // The map is known to be non-empty here, so maxBy has a result; on a tie, the first pair
        // reached in iteration order wins.
        val maxPair = characterCounts.toList().maxBy { it.second }!!.first
        // If the winning pair has a null tag or null micros the whole result is null, even when
        // other pairs are complete.
        val priceTag = maxPair.first ?: return null
        val priceMicros = maxPair.second ?: return null
        return Pair(priceTag, priceMicros)
    }

    // Takes a string containing a number, and tries to find the product at that index.
    private fun getProductFromJavascriptIdentifier(productIdentifier: String) : PurchasableProduct ? {
        if (thisSubsPage == null) {
            Log.w(TAG, "No subs page details to show..?")
            return null
        }
        if (thisSubsPage!!.purchasableProducts == null) {
            Log.w(TAG, "No subs page products to show..?")
            return null
        }

        if (thisSubsPage!!.purchasableProducts!!.isEmpty()) {
            Log.w(TAG, "No valid purchasable products were found in this subs page. Do the products and the SKUs match up?")
            return null
        }

        // The identifier is the decimal index sent by the page, such as "0" or "1"; text that is
        // not a number makes parseInt throw NumberFormatException.
        val productIndex = Integer.parseInt(productIdentifier)

        if (productIndex >= thisSubsPage!!.purchasableProducts!!.size) {
            val productListSize = thisSubsPage!!.purchasableProducts!!.size
            Log.e(TAG, "Looking for product $productIndex but we only have ${if (productListSize == 1) "one product" else "$productListSize products"}...")
            return null
        }
        // The entry at that index is looked up in the database to get the full product with its
        // SKU, prices and texts.
        return DatabaseController(databaseService).getProduct(thisSubsPage!!.purchasableProducts!![productIndex])
    }

    fun loadMoreInfo(c: Context) {
        val loginIntent = Intent("subsInfo")
        LocalBroadcastManager.getInstance(c).sendBroadcast(loginIntent)
    }

    fun subscriberLogin(c : Context) {
        val loginIntent = Intent("subsLogin")
        LocalBroadcastManager.getInstance(c).sendBroadcast(loginIntent)
    }

    fun sendMagIssueFrequency() {
        val subsPageDetails = DatabaseController(databaseService).getSubscriptionPage()
        if (subsPageDetails != null) {
            // Reads the page fresh from the database and sends the yearly issue count as a quoted
            // string.
            loadUrlIntoWebview("javascript:getMagIssueFrequencyComplete(\"${subsPageDetails.issuesPublishedPerYear}\")")
        }
    }

    fun sendIssuePrice() {
        val averagePriceSample = getAverageIssuePricePair()

        if(averagePriceSample != null) {
            // Only the display price tag goes to the page; the micros value is used for the
            // savings calculation.
            loadUrlIntoWebview("javascript:getIssuePriceComplete(\"${averagePriceSample.first}\")")
        }
    }

    fun sendSubsProductName(productIdentifier: String) {
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (subsProduct != null) {
            // JSONObject.quote escapes and wraps the name so quotes or backslashes in it cannot
            // break the JavaScript call; the numeric identifier is inserted as it is.
            loadUrlIntoWebview("javascript:getSubsProductNameComplete(\"$productIdentifier\", ${JSONObject.quote(subsProduct.productFriendlyName)})")
        }
    }

    fun sendSubscriptionPagePromoText() {
        val subscriptionPageDetails = DatabaseController(databaseService).getSubscriptionPage()
        if(subscriptionPageDetails != null) {
            loadUrlIntoWebview("javascript:getFullSubsPromoTextComplete(${JSONObject.quote(subscriptionPageDetails.promotionalText)})")
        }
    }

    fun sendSubsProductPromoText(productIdentifier: String) {
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if(subsProduct != null) {
            loadUrlIntoWebview("javascript:getSubsPromoTextComplete(\"${productIdentifier}\", ${JSONObject.quote(subsProduct.promotionalText)})")
        }
    }

    fun sendSubsProductPrice(productIdentifier: String) {
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier)
        if (subsProduct != null) {
            // Until prices have loaded the tag is null and "Loading" is shown; the "onPrices"
            // broadcast later reloads the page so it can ask again.
            loadUrlIntoWebview("javascript:getSubsPriceComplete(\"${subsProduct.priceTag ?: "Loading"}\", \"${productIdentifier}\")")
        }
    }

    fun sendSavingsPercent(productIdentifier: String) {
        // Let's check where the savings come from. If any of these bits are missing, just return.
        val subsProduct = getProductFromJavascriptIdentifier(productIdentifier) ?: return
        // Any missing input ends the method without calling the page, so the page gets no savings
        // text in that case.
        val averagePrice = getAverageIssuePricePair() ?: return
        val averagePriceMicros = averagePrice.second
        val productPrice = subsProduct.priceMicros ?: return
        val subsPeriodString = subsProduct.subsPeriodString ?: return
        val subsPageDetails = DatabaseController(databaseService).getSubscriptionPage() ?: return
        val magIssuesPerYear = subsPageDetails.issuesPublishedPerYear
        // Converts the product's subscription period string into a number of issues using the
        // yearly issue count.
        val magIssuesPerSubsPeriod = SubscriptionTerm.issuesPerSubscriptionPeriod(subsPeriodString, magIssuesPerYear) ?: return
        val othersPrice = BigDecimal.valueOf(averagePriceMicros)
        val subsLength = BigDecimal.valueOf(magIssuesPerSubsPeriod.toLong())
        val followingSevenIssuesAtMarketRate = othersPrice.multiply(subsLength)
        val suggestedPrice = BigDecimal.valueOf(productPrice)
        // The fraction saved compared with buying issues singly: with 4990000 micros per issue and
        // 7 issues that is 34930000, so a 24990000 product gives (34930000 - 24990000) / 34930000
        // ≈ 0.2846.
        val thePercentage = ((followingSevenIssuesAtMarketRate.subtract(suggestedPrice)).toDouble()) / (followingSevenIssuesAtMarketRate.toDouble())
        val percentSaving = 100.0*thePercentage
        // Rounds to whole percent, so 28.46 becomes "Save 28%"; a subscription dearer than single
        // issues gives a negative figure such as "Save -5%".
        val finalString = "Save ${String.format("%.0f", percentSaving)}%"
        loadUrlIntoWebview("javascript:getSubsPercentageSavingsComplete(\"${productIdentifier}\", \"${finalString}\")")
    }

    private fun loadUrlIntoWebview(url: String) {
        // A "javascript:" URL runs the named function inside the currently loaded page rather than
        // navigating away.
        webView.loadUrl(url)
    }

    companion object {
        val TAG = "Fabric." + StorefrontSubscribeWebViewFragment::class.java.simpleName
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        fun newInstance(tab: StorefrontTab): StorefrontSubscribeWebViewFragment {
            val frag = StorefrontSubscribeWebViewFragment()

            // Pass the tab's title, type and URL so this fragment can access them during setup
            val args = Bundle()
            args.putString("storefrontTabTitle", tab.title)
            // The display type is stored as its lower-cased string form rather than as the enum
            // value.
            args.putString("storefrontTabType", tab.displayType.toString().toLowerCase())
            args.putString("storefrontTabUrl", tab.url)
            frag.arguments = args

            return frag
        }
    }
}
