/*
 * Shows one web page in a WebView inside a storefront tab and reloads it when the app sends a
 * local refresh broadcast. The URL to load comes from the fragment arguments, which newInstance
 * fills in. The lifecycle sets things up in order: onCreate registers the broadcast receiver,
 * onViewCreated attaches the WebViewClient, and onViewStateRestored enables JavaScript and loads
 * the page. The receiver calls refreshContent, which reloads the same argument URL.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.storefront.SimpleWebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class StorefrontWebViewFragment : StorefrontFragment() {

    /**
     * Created in onCreate, so reading it earlier throws an uninitialized-property error.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    companion object {
        /**
         * Only PARAM_URL is read back in this class; the three tab keys are written by newInstance
         * but not read here.
         */
        private const val PARAM_URL = "url"
        private const val PARAM_TAB_DATA_TITLE = "storefrontTabTitle"
        private const val PARAM_TAB_DATA_TYPE = "storefrontTabType"
        private const val PARAM_TAB_DATA_URL = "storefrontTabUrl"

        /**
         * The resource string is the page that actually loads, and it is stored apart from
         * tab.url, so the two can differ.
         */
        fun newInstance(resource: String, tab: StorefrontTab): StorefrontWebViewFragment {
            val fragment = StorefrontWebViewFragment()

            val args = Bundle()

            args.putString(PARAM_URL, resource)

            // Extra Storefront Tab Data
            args.putString(PARAM_TAB_DATA_TITLE, tab.title)
            // The display type is stored as the lowercase text of displayType.
            args.putString(PARAM_TAB_DATA_TYPE, tab.displayType.toString().toLowerCase())
            args.putString(PARAM_TAB_DATA_URL, tab.url)

            fragment.arguments = args

            return fragment
        }

        /**
         * Evaluates to "Fabric.StorefrontWebViewFragment".
         */
        val TAG: String = "Fabric." + StorefrontWebViewFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        broadcastReceiver = object : BroadcastReceiver() {
            // Null intents and null contexts are ignored, and both accepted actions lead to the
            // same refreshContent call.
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let { notNullIntent ->
                    context?.let { notNullContext ->
                        when (notNullIntent.action) {
                            "onFeedRefresh",
                            "refreshWebViews" -> refreshContent()
                        }
                    }
                }
            }
        }


        // Each action gets its own IntentFilter on the same receiver, so either broadcast triggers
        // it; the application context comes from the host activity, which must already be
        // attached.
        val intentFilters = listOf("onFeedRefresh",
                "refreshWebViews")

        intentFilters.forEach {
            LocalBroadcastManager.getInstance(activity!!.applicationContext)
                    .registerReceiver(broadcastReceiver, IntentFilter(it))
        }

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        context?.let {
            LocalBroadcastManager.getInstance(it.applicationContext)
                    .unregisterReceiver(broadcastReceiver)
        }
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_storefront_webview, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment was built without arguments, so instances should come from
        // newInstance.
        val url = arguments!!.getString(PARAM_URL)
        val simpleWebViewClient = SimpleWebViewClient(url)

        val wv_webview = this.view!!.findViewById<WebView>(R.id.wv_webview)
        wv_webview.webViewClient = simpleWebViewClient
    }

    /**
     * This runs after onViewCreated, so the client is already in place and JavaScript is on before
     * loadUrl; it runs again whenever the view is recreated, which reloads the page.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Set WebView settings
        view!!.findViewById<WebView>(R.id.wv_webview)?.settings?.apply {
            javaScriptEnabled = true
        }

        val url = arguments?.getString(PARAM_URL)
        url?.let {
            view!!.findViewById<WebView>(R.id.wv_webview)?.loadUrl(it)
        }
    }

    /**
     * This always reloads the original argument URL, not whatever page the user has navigated to,
     * and does nothing if the arguments or the URL are missing.
     */
    override fun refreshContent() {
        val unwrappedBundle: Bundle? = arguments
        if (unwrappedBundle != null) {
            val url = unwrappedBundle.getString(PARAM_URL)
            if (url != null) {
                // The receiver outlives the view, so the view may already be gone
                view?.findViewById<WebView>(R.id.wv_webview)?.loadUrl(url)
            }
        }
    }
}
