package uk.co.dorvifen.fabricmobile.devapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.LegacyIssueMigrationHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity

class SplashActivity : AppCompatActivity() {

    companion object {
        val TAG = "Fabric." + SplashActivity::class.java.simpleName

        const val REQUEST_NO_INTERNET: Int = 1
    }

    private lateinit var broadcastReceiver: BroadcastReceiver

    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private val feedManager = FeedManager()

    /**
     * Called from handleNoConnection if a previous interface feed was found to allow through to the
     * storefront without a connection, or from onFinishReadingFeed once the feed has finished loading
     */
    private fun exitSplashScreen() {
        // The receiver is dropped before any navigation so that a late broadcast can't start a
        // second exit. onDestroy unregisters it again.
        val manager = LocalBroadcastManager.getInstance(this)
        manager.unregisterReceiver(broadcastReceiver)

        // Check config to see if logged in required. If (disabled) we won't be displaying any
        // content unless the user is logged in.
        if (getString(R.string.show_content_without_login).equals("disabled")) {
            // Check DSB credentials, don't carry on if not logged in
            val dsbController = DatabaseController(databaseService)
            if (dsbController.getDsbCredentials() == null) {
                // Start login activity
                val intent = Intent(this, LogInActivity::class.java)
                // Clearing the task removes the splash screen from the back stack, so Back never
                // returns here.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                return
            }
        }
        // Handle a deep link on launch by evaluating it to an Intent
        if (intent.data != null) {
            // A deep link is used only if the mapper resolves it. A link it can't map falls
            // through to the storefront.
            val deepLinkIntent = UriIntentMapper(applicationContext, IntentHelper())
                .createIntentFromIntent(intent)
            if (deepLinkIntent != null) {
                deepLinkIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(deepLinkIntent)
                return
            }
        }
        // Start storefront activity
        val storefrontIntent = Intent(this, StorefrontActivity::class.java)
        storefrontIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(storefrontIntent)
    }

    private fun hasPreviousInterfaceFeed() : Boolean {
        return DatabaseController(databaseService).getInterfaceFeedDetails() != null
    }

    /**
     * Called when the device has finished reading the feeds
     * @param error: An error string in the event that reading the feeds errors
     */
    fun onFinishReadingFeed(error: String? = null) {
        // A feed error is reported to the user but doesn't stop the launch. The app still
        // continues to exit the splash screen.
        if (error != null) {
            Log.e(
                TAG,
                "Error on parsing feeds: " + error
            )
            Toast.makeText(
                applicationContext,
                "An error occurred: " + error,
                Toast.LENGTH_SHORT
            ).show()
        }
        val databaseController = DatabaseController(databaseService)
        // Anything other than a stored true, including a missing preference, runs the migration.
        if (databaseController.getBooleanPreference("checkedForLegacyIssues") != true) {
            LegacyIssueMigrationHelper().migrateLegacyIssues()
        }
        exitSplashScreen()
    }

    private fun showNoConnectionScreen() {
        val intent = Intent(applicationContext, NoInternetActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, REQUEST_NO_INTERNET)
    }

    /**
     * Called when the device does not have an Internet connection. If the device has previously
     * loaded a feed, enter the application. Otherwise, show the no-connection screen.
     */
    fun handleNoConnection() {
        // An interface feed saved earlier is enough to enter the app offline. With no saved feed,
        // the user goes to the no-connection screen.
        if (hasPreviousInterfaceFeed()) {
            // Carry on as expected
            exitSplashScreen()
        }
        else {
            // Show the no-connection screen
            showNoConnectionScreen()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "OnActivityResult... " + requestCode + " " + resultCode)
        // A result of NoInternetActivity.RESULT_RECONNECTED from the no-connection screen triggers
        // a fresh feed read. Any other result leaves the splash screen waiting.
        if (requestCode == REQUEST_NO_INTERNET && resultCode == NoInternetActivity.RESULT_RECONNECTED) {
            feedManager.readFeeds(applicationContext)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turned off while the splash screen is showing; nothing in this activity turns it back
        // on.
        FabricMobileBackend.getInstance()?.setUserNotificationsEnabled(false)
        setContentView(R.layout.activity_splash)
        // Keep the screen on during splash.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // One receiver handles both feed broadcasts. The action decides whether to proceed or fall
        // back to the offline path, and any "error" extra is passed through as-is.
        broadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    Log.e(TAG, "No intent given to onReceive")
                    return
                }
                val errorString: String? = intent.getStringExtra("error")
                when (intent.action) {
                    "FinishedReadingFeed" -> onFinishReadingFeed(errorString)
                    "NoConnection" -> { handleNoConnection() }
                    else -> {}
                }
            }
        }
        // The receiver is registered before readFeeds starts below, so a result broadcast straight
        // away is still received.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter("FinishedReadingFeed")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter("NoConnection")
        )

        // Read feeds once this has finished
        val initialise = DatabaseController(databaseService).initialise(applicationContext)
        // The value returned by initialise is handed to readFeeds.
        feedManager.readFeeds(applicationContext, initialise)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }
}
