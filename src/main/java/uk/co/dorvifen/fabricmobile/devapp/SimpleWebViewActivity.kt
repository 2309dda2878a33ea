/*
 * Shows one page in a web view: onCreate reads the 'url' extra, optionally clears every cookie,
 * then setupWebview configures the view and loads that URL. Without a URL extra the layout shows
 * but nothing loads.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.SimpleWebViewClient

class SimpleWebViewActivity: AppCompatActivity() {

    /**
     * Set before any setupWebview call, so the lateinit is never read unset.
     */
    private lateinit var startUrl: String

    private fun setupWebview() {
        val wv = findViewById<WebView>(com.dorvifen.bbchistorymag.R.id.wv_webview)
        if (wv != null) {
            // Clearing the cache and choosing LOAD_NO_CACHE makes each visit fetch the page
            // afresh.
            wv.clearCache(true)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.setAppCacheEnabled(false)
            wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            wv.webViewClient = SimpleWebViewClient(startUrl)
            wv.loadUrl(startUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "Created simple web view.")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_webview_activity)
        if (intent != null) {
            val url = intent.getStringExtra(BUNDLE_URL)
            if (url != null) {
                startUrl = url
                // True only when the extra exists and is true; otherwise the page loads at once
                // with cookies kept.
                val flag = intent?.hasExtra(CLEAR_COOKIE) ?: false &&
                        intent?.getBooleanExtra(CLEAR_COOKIE,false) ?: false
                if (flag) {
                    val cookieManager = CookieManager.getInstance()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On Lollipop and later removal finishes asynchronously, so loading waits
                        // for this callback; older versions clear synchronously and load straight
                        // after.
                        cookieManager?.removeAllCookies(ValueCallback<Boolean> {
                            setupWebview()
                        })
                    } else {
                        cookieManager?.removeAllCookie()
                        setupWebview()
                    }
                } else {
                    setupWebview()
                }
            }
        }
    }

    companion object {
        val TAG = "Fabric." + SimpleWebViewActivity::class.java.simpleName
        const val CLEAR_COOKIE = "clearCookie"
        const val BUNDLE_URL = "url"
    }
}
