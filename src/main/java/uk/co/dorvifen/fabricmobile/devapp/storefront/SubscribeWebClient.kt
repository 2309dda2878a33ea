/*
 * A WebViewClient base class that sends every navigation URL to an overridable handleUrl hook and
 * turns page-load errors into either an offline page or log output. Both shouldOverrideUrlLoading
 * overloads pass their URL to handleUrl and hand its boolean straight back to the WebView: true
 * stops the navigation and false lets it load. Both onReceivedError overloads pass into
 * handleError, which acts only on the disconnected-internet description. Subclasses override
 * handleUrl to act on chosen URLs; the base class handles none of them.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Context
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Class for handling any actions we want done as a result of certain javascript calls from the
 * website (to specific urls, as defined in PREFIX_* below),
 * or to handle error situations (like no network connection)
 */
open class SubscribeWebClient(val webClientContext: Context) : WebViewClient() {

    companion object {
        /**
         * Prefixed with "Fabric." and used as the tag for every log call in this class.
         */
        val TAG = "Fabric." + SubscribeWebClient::class.java.simpleName

        /**
         * Static references to all fabric prefixes used by the website.
         */
        const val PREFIX_INTERNAL = "appcall"
        const val PREFIX_GET_MAG_ISSUE_FREQUENCY = "getMagIssueFrequency"
        const val PREFIX_GET_ISSUE_PRICE = "getIssuePrice"
        const val PREFIX_GET_SUB_PRODUCT_NAME = "getSubsProductName"
        const val PREFIX_GET_SAVINGS_PERCENT = "getSubsPercentageSavings"
        const val PREFIX_GET_PROMO_TEXT = "getSubsPromoText"
        const val PREFIX_GET_FULL_SUBS_PROMO_TEXT = "getFullSubsPromoText"
        const val PREFIX_GET_SUBS_PRODUCT_PRICE = "getSubsPageProductPrice"
        const val PREFIX_PURCHASE_PRODUCT = "purchaseSubsProduct"
        const val PREFIX_LOAD_MORE_INFO = "loadMoreInfoSubs"
        const val PREFIX_SUBSCRIBER_LOGIN = "subscriberLogin"
        const val URL_RELOAD = "refreshPage"

        /**
         * Constants for special cases of error page handling
         */
        private const val WEB_RESOURCE_ERROR_NO_INTERNET = "net::ERR_INTERNET_DISCONNECTED"
        /**
         * A bundled asset that is loaded into the same WebView in place of the page that failed.
         */
        private const val OFFLINE_PAGE_PATH = "file:///android_asset/noconnection.html"
    }

    /**
     *  Derived classes can override this to handle custom fabric urls
     *  Returns a boolean flag to indicate if its handled the url or not
     *  In this base class: will just return false.
     *
     *  Note, we're not bothering with a healthcheck on the url here, because derived classes are certainly
     *  going to do that.
     */
    open fun handleUrl(url: String, view: WebView?): Boolean {
        // Returning false tells the WebView to load the URL itself, so without an override every
        // link navigates as normal.
        return false
    }

    /**
     * Error handling
     */
    private fun handleError(view: WebView?, error : String?, code : Int?) {
        /**
         * I really don't think this scenario should be able to occur, the error handlers will be
         * given the webview related to the error from an inline android call I believe. Of course
         * the class does not know this though so we still have to pass it through it's own handling.
         */
        if (view == null) {
            Log.e(TAG, "Can't really handle an error if there's no webview")
            return
        }

        /**
         * Only bother handling the connectivity error for now
         * Other error types are much more specific to webview implementation rather than 'the' website
         *
         * Perhaps a generic dev message would be nice tho..
         */
        when (error) {
            // Matching is on the exact description text, so any other wording, even for a similar
            // failure, goes to the else branch and is only logged.
            WEB_RESOURCE_ERROR_NO_INTERNET -> {
                Log.w(TAG, "No internet connection. Showing oops page")
                view.loadUrl(OFFLINE_PAGE_PATH)
            }
            else -> {
                Log.e(TAG, "Non 'No internet connection' Error: ")
                // A null code is printed as "None" so the log line always has a value.
                Log.e(TAG, "- Code: '${if (code == null) "None" else code}'")
                Log.e(TAG, "- Desc: '${if (error == null) "None" else error}'")
            }
        }
    }

    /**
     * Standard WebViewClient overrides
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // The older overload already supplies the description and code separately, so they are
        // passed through unchanged.
        handleError(view, description, errorCode)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // If error is null, the safe call gives null and toString() turns it into the text "null",
        // so handleError receives that non-null string, goes to the else branch and logs it as the
        // description, while the code logs as "None".
        handleError(view, error?.description.toString(), error?.errorCode)
    }

    /**
     * Override this as per the standard, but pass any internal fabric urls to the equivalent
     * handler method
     */
    override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
        // With no request there is no URL to inspect, so false lets the WebView carry on loading.
        if (request == null) return false

        // The full URL, including scheme and query, is what handleUrl receives to match against.
        val url = request.url.toString()

        return handleUrl(url, webView)
    }

    override fun shouldOverrideUrlLoading(webView: WebView?, urlStr: String?): Boolean {
        if (urlStr == null) return false

        // The older string-based overload takes the same route, so subclasses handle both callback
        // forms through handleUrl alone.
        return handleUrl(urlStr, webView)
    }

}
