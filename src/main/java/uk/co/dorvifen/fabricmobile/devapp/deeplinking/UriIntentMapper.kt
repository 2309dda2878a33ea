package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.crashlytics.android.Crashlytics
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class UriIntentMapper (val context: Context, private val helper: IntentHelper) {
    private fun createStorefrontIntentFromWebPath(uri: Uri): Intent? {
        val host = uri.host
        // Generate an intent depending on the path of a URI from a web link
        if (host == "s3-eu-west-1.amazonaws.com") {
            // Get the 'hijacked' DSB fabric link path off the URI
            val uriString = uri.toString()
            val path = getHijackedWebPath(uriString)
            Log.i(TAG, "Web Host: $host path: ${path.joinToString(",")}")

            return helper.openStorefrontFromWebPath(context, path)
        }
        else if(host == "buysubscription") {
            // Get the path after the host and before the '?' in the URI
            val uriString = uri.toString()
            val path = getDeepLinkPath(uriString, host)
            Log.i(TAG, "Web Host: $host path: ${path.joinToString(",")}")

            return helper.openStorefrontBuySubscription(context, path)
        }
        // Else if the generic DSB fabric link is needed on another specific domain, check if that is supported
        else if(host == "immediate.onelink.me") {
            // Load up a DSB storefront using the path, if the path is for a link managed in DSB
            return createStorefrontIntent(uri)
        }
        else {
            Log.e(TAG, "Unsupported host: $host")
        }
        return null
    }

    private fun getDeepLinkPath(uri: String, host: String): List<String> {
        // Get the non-empty path segments after the host, without the query string
        val uriSplitHost = uri.split(host, limit = 2)
        val uriSplitRest = uriSplitHost.last().split("?").first()
        val path = uriSplitRest.split("/").filterNot { it == "" }
        return path
    }

    private fun getDeepLinkWebPath(uri: String): List<String> {
        // Get the non-empty path segments before the query string
        val uriSplitRest = uri.split("?").first()
        val path = uriSplitRest.split("/").filterNot { it == "" }
        return path
    }

    private fun getHijackedWebPath(uri: String): List<String> {
        // Get the path of a 'normal' URL path that DSB has to 'hijack'
        val hijackPath = context.getString(R.string.website_hijack_path)
        val uriSplit = uri.split(hijackPath).last()

        val path = uriSplit.split("?").getOrElse(1) { "" }.split("/")
        return path
    }

    private fun launchSplash(data: Uri? = null) {
        val intent = Intent(context, SplashActivity::class.java)
        if (data != null) {
            intent.data = data
        }
        context.startActivity(intent)
    }

    fun createIntentFromIntent(intent: Intent): Intent? {
        val uri = intent.data
        if(uri != null) {
            return when(uri.scheme) {
                "comimmediatemediabbchistorymag" -> {
                    // For deep links using the app's own scheme
                    createStorefrontIntent(uri)
                }
                "http", "https" -> {
                    // For deep links coming from web links
                    createStorefrontIntentFromWebPath(uri)
                }
                else -> {
                    Log.e(TAG, "Unsupported scheme: ${uri.scheme}")
                    createStorefrontIntent(uri)
                }
            }
        }
        return null
    }

    fun createStorefrontIntent(uri: Uri): Intent? {
        val host = uri.host
        val uriString = uri.toString()
        val path = getDeepLinkPath(uriString, host ?: "://")
        Crashlytics.setString("deepLinkHost", host)
        Crashlytics.setString("deepLinkPath", uri.toString())
        Log.i(TAG, "Host: $host path: ${path.joinToString(",")}")

        // If the host is goto, load an item in the storefront.
        return when (host) {
            "action" -> helper.openTheManagerStorefrontLink(context, path)
            "goto" -> helper.openStorefrontFabricLink(context, path)
            "dlink" -> helper.openStorefrontApsLink(context, path)
            "immediate.onelink.me" -> {
                val onelink = helper.openOneLink(uri)
                if (onelink != null) createStorefrontIntent(onelink) else null
            }
            else -> {
                Log.e(TAG, "Unsupported host: $host")
                null
            }
        }
    }

    fun dispatchIntent(passedIntent: Intent) {
        if (DatabaseController(RealmDatabaseService()).checkIfInitialised(context)) {
            if (context.getString(R.string.show_content_without_login) == "disabled" && DatabaseController(RealmDatabaseService()).getDsbCredentials() == null) {
                Log.i(TAG, "Caught link in unauthorised but account controlled app")
                this.launchSplash()
            } else {
                Log.d(TAG, "Realm database already initiated, showing storefront...")
                val storefrontIntent = createIntentFromIntent(passedIntent)

                if (storefrontIntent != null) {
                    context.startActivity(storefrontIntent)
                } else {
                    this.launchSplash()
                }
            }
        } else {
            Log.e(TAG, "Realm database doesn't exist, showing splash screen...")
            // Pass the link on to the splash screen
            this.launchSplash(passedIntent.data)
        }
    }

    companion object {
        val TAG = "Fabric." + UriIntentMapper::class.java.simpleName
    }
}
