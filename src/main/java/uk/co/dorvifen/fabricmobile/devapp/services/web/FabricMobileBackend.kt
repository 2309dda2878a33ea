/*
 * Application class that prepares the app's shared services when the process starts and exposes
 * them to the rest of the app. In onCreate it first registers the static instance and the Google
 * Analytics object. Because enableAnalytics is fixed to true, it then always sets up Welredor and
 * the event logger, and then configures Airship push and the Android 8+ notification channels. A
 * Volley request queue and an analytics tracker are created lazily on first use. getInstance
 * returns null and defaultTracker throws until onCreate has run, so callers depend on the platform
 * creating the Application first.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.welredor.android.Welredor
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.UAirship

import java.util.UUID

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger

class FabricMobileBackend : Application() {
    /**
     * Stays null until the first addToRequestQueue call creates it through getRequestQueue.
     */
    private var requestQueue: RequestQueue? = null
    private var tracker: Tracker? = null
    private val enableAnalytics: Boolean = true
    var eventLogger: FabricEventLogger? = null
    var welredor: Welredor? = null

    companion object {
        /**
         * Evaluates to "Fabric.FabricMobileBackend". It is used for logging and as the fallback
         * request tag.
         */
        val TAG = "Fabric." + FabricMobileBackend::class.java.simpleName

        /**
         * Assigned only in onCreate, so getInstance returns null before the Application has been
         * created.
         */
        private var instance: FabricMobileBackend? = null

        @Synchronized fun getInstance() = instance

        /**
         * lateinit, so reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException. defaultTracker relies on it.
         */
        lateinit var sAnalytics: GoogleAnalytics
    }

    private fun getRequestQueue(): RequestQueue {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext)
        }
        // The assignment just above means the non-null assertion cannot fail on this path.
        return requestQueue!!
    }

    private fun setupWelredor() {
        Log.i(TAG, "Setting up Welredor...")
        welredor = Welredor(
            applicationContext,
            UUID.fromString(getString(R.string.welredor_project)),
            UUID.fromString(getString(R.string.welredor_api)),
            engineTracker = null,
            baseUrl = getString(R.string.welredor_api_url),
            cdnBaseUrl = getString(R.string.welredor_cdn_url)
        )
        // Sends the event name "app_started". The safe calls skip tracking if eventTracker returns
        // null.
        welredor?.eventTracker()?.track("app started".replace(" ", "_"))
    }

    private fun setupUrbanAirship(){
        Log.i(TAG, "Building airship..")
        val config = AirshipConfigOptions.Builder()
            .applyDefaultProperties(applicationContext)
            .setNotificationAccentColor(resources.getColor(R.color.notificationColor))
        config.setInProduction(true)
        // takeOff must come before every UAirship.shared() call below, because those calls read
        // the configured singleton.
        UAirship.takeOff(this, config.build())


        //Enable pushnotes
        UAirship.shared().pushManager.userNotificationsEnabled = true

        // The channel ID may not be assigned yet this early, so a null value is only logged.
        val channelId = UAirship.shared().pushManager.channelId
        if (channelId != null){
            Log.i(TAG, "- Airship Channel ID: $channelId")
        }
        else{
            Log.e(TAG, "- Airship Channel ID is null")
        }

        Log.d(TAG, "Pausing Airship pushnotes...")
        // In-app messages start paused on every launch. Only setUserNotificationsEnabled(true)
        // resumes them.
        UAirship.shared().inAppMessagingManager.isPaused = true
        Log.d(TAG, "- Airship pushnotes paused: ${UAirship.shared().inAppMessagingManager.isPaused}")

        //If Android 8+, set notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val miscChannelId = applicationContext.getString(R.string.urban_airship_channel_id_misc)
            val miscChannelName: CharSequence = getString(R.string.urban_airship_channel_name_misc)
            val miscNotificationChannel = NotificationChannel(
                miscChannelId,
                miscChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(miscNotificationChannel)

            val editorialChannelId = applicationContext.getString(R.string.urban_airship_channel_id_editorial)
            val editorialChannelName: CharSequence = getString(R.string.urban_airship_channel_name_editorial)
            val editorialNotificationChannel = NotificationChannel(
                editorialChannelId,
                editorialChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(editorialNotificationChannel)

            val offersChannelId = applicationContext.getString(R.string.urban_airship_channel_id_offers)
            val offersChannelName: CharSequence = getString(R.string.urban_airship_channel_name_offers)
            val offersNotificationChannel = NotificationChannel(
                offersChannelId,
                offersChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(offersNotificationChannel)

            // Airship notifications that don't name a channel are posted to the misc channel.
            UAirship.shared().pushManager.notificationFactory.notificationChannel =
                applicationContext.getString(R.string.urban_airship_channel_id_misc)

            //Remove old test channel
            if (notificationManager.getNotificationChannel("marketing") != null){
                Log.i(TAG, "- Removing testing notification channel")
                notificationManager.deleteNotificationChannel("marketing")
            }
        }
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // Lets callers group requests by tag. An empty tag falls back to TAG, so "" becomes
        // "Fabric.FabricMobileBackend".
        request.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        getRequestQueue().add(request)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate so that classes in secondary dex files can be loaded during
        // startup.
        MultiDex.install(this)
    }

    /**
     * Built once from R.xml.global_tracker and cached. The synchronized getter stops two
     * concurrent first calls from each creating a tracker.
     */
    val defaultTracker: Tracker?
        @Synchronized get() {
            if (tracker == null) {
                tracker = FabricMobileBackend.sAnalytics
                    .newTracker(R.xml.global_tracker)
            }
            return tracker
        }

    override fun onCreate() {
        Log.i(TAG, "Application started - com.dorvifen.bbchistorymag Version 6.2.12.1 Code 2211")

        super.onCreate()

        // Set after super.onCreate so getInstance returns this object from this point on.
        instance = this
        sAnalytics = GoogleAnalytics.getInstance(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        if (enableAnalytics){
            setupWelredor()
            eventLogger = FabricEventLogger.getInstance(applicationContext)
            eventLogger?.initialise(this)
        }

        // Called outside the enableAnalytics branch, so push setup happens regardless of the
        // analytics flag.
        setupUrbanAirship()
    }

    /**
     * Changes only the in-app messaging pause flag. pushManager.userNotificationsEnabled stays as
     * setupUrbanAirship left it.
     */
    @Synchronized
    fun setUserNotificationsEnabled(enabled: Boolean){
        if (enabled){
            Log.d(TAG, "Resuming UA pushnotes")
            UAirship.shared().inAppMessagingManager.isPaused = false
        }
        else{
            Log.d(TAG, "Pausing UA pushnotes")
            UAirship.shared().inAppMessagingManager.isPaused = true
        }
    }
}
