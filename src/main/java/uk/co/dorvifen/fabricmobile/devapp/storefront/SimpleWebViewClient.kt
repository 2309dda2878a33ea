package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * This client intercepts certain urls and performs different actions if the user has navigated to
 * them.
 * Requires an original url - can be null but the refreshPage action will still run / do nothing.
 */
open class SimpleWebViewClient(private val originalUrl: String?) : WebViewClient() {

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        handleError(view, description, errorCode)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // error?.description.toString() turns a null error into the text "null" rather than null,
        // so the generic branch logs "null" instead of "None".
        handleError(view, error?.description.toString(), error?.errorCode)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) return false
        return handleUrl(request.url.toString(), view)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null url is not handled and is left to the WebView.
        return handleUrl(url ?: return false, view)
    }

    /**
     * Try to figure out what's going on with this error.
     */
    private fun handleError(view: WebView?, error : String?, code : Int?) {
        // Can't really do anything if we don't have a WebView
        if (view == null) {
            Log.e(TAG, "Can't really handle an error if there's no webview")
            return
        }

        // If the user is not connected, show them the offline page
        when (error) {

            // No internet
            WEB_RESOURCE_ERROR_NO_INTERNET -> {
                Log.w(TAG, "No internet connection. Showing oops page")
                // Only this exact Chromium error text counts as offline. Other failures are just
                // logged.
                view.loadUrl(OFFLINE_PAGE_PATH)
            }

            // Else generic messages
            else -> {
                Log.e(TAG, "Non 'No internet connection' Error: ")
                Log.e(TAG, "- Code: '${code ?: "None"}'")
                Log.e(TAG, "- Desc: '${error ?: "None"}'")
            }
        }

    }

    /**
     * Attempts to handle the url, and returns true if this was successful.
     * If we can't handle it, return false so the webview manages it as normal.
     */
    private fun handleUrl(urlString : String, view: WebView?) : Boolean {
        // Split the url at the ://
        val splitUrl = urlString.split("://")
        // A url without "://" gives the whole string here, which matches neither case and returns
        // false.
        val scheme = splitUrl.first()

        // Check the scheme of this link
        when (scheme) {
            PREFIX_INTERNAL -> {
                val route = urlString.substring("$PREFIX_INTERNAL://".length).split("/")
                if (route.isNotEmpty()) {
                    when (route[0]) {
                        URL_RELOAD -> {
                            if (originalUrl != null && view != null) {
                                view.loadUrl(originalUrl)
                            }
                            return true
                        }
                    }
                }
            }
            "market" -> {
                // If the url contains a ? and some extra bits, we should set the app id
                val splitPackage = urlString.split("?")
                if (splitPackage.size > 1) {
                    var id = ""

                    val items = splitPackage[1].split("&")
                    for (datum in items) {
                        if (datum.isNotEmpty()) {
                            val idValue = datum.split("=")
                            if (idValue.isNotEmpty() && idValue.size > 1 && idValue[0] == "id") {
                                id = idValue[1]
                            }
                        }
                    }

                    // Now we have an id, try and open this package via the play store
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The market link is rewritten as a store web address aimed at the store
                    // package. If that package is missing, startActivity throws.
                    intent.data = Uri.parse("http://play.google.com/store/apps/details?id=$id")
                    intent.setPackage("com.android.vending")

                    // Then start the package page
                    if (view != null) {
                        view.context?.startActivity(intent)
                    }
                    return true
                }
                // A market link with no query string falls back to normal WebView handling.
                return false
            }
        }
        return false
    }

    companion object {

        /**
         * Paths
         */
        val TAG = "Fabric.${SimpleWebViewClient::class.java.simpleName}"
        const val PREFIX_INTERNAL = "appcall"
        private const val OFFLINE_PAGE_PATH = "file:///android_asset/noconnection.html"

        /**
         * Urls
         */
        const val URL_RELOAD = "refreshPage"

        /**
         * Web client error strings
         */
        private const val WEB_RESOURCE_ERROR_NO_INTERNET = "net::ERR_INTERNET_DISCONNECTED"
    }
}
