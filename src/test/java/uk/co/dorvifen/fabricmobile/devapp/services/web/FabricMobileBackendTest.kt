/*
 * Checks, under Robolectric, that the application object the runner creates wires up analytics,
 * notification channels, push and in-app messaging. A SdkServer on port 8766 is opened once before
 * the class and closed after it. awaitSdkEvent polls that server's recorded events so the test can
 * wait for the app's asynchronous start to publish app_started. The single test then reads the
 * channels and the push manager, and turns user notifications on and off to see in-app messaging
 * follow.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.app.NotificationManager
import com.urbanairship.UAirship
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.sdk.SdkServer
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger

@RunWith(RobolectricTestRunner::class)
class FabricMobileBackendTest {
    companion object {
        /** The SDK stand-in where the app's settings point the SDK (app_strings.xml). */
        lateinit var sdkServer: SdkServer

        @JvmStatic @BeforeClass fun startSdkServer() { sdkServer = SdkServer(8766) }

        @JvmStatic @AfterClass fun stopSdkServer() = sdkServer.close()

        /**
         * Returns the latest recorded event with a matching name. It polls every 50 ms for up to
         * 20 seconds, and idles the main looper each round so that work posted to the main thread
         * runs while the test thread waits.
         */
        fun awaitSdkEvent(name: String): Map<String, Any> {
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) {
                sdkServer.events().lastOrNull { it["name"] == name }?.let { return it }
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            // Reaching the deadline fails the test and names the event, rather than returning an
            // empty map.
            throw AssertionError("the SDK published no $name event")
        }
    }

    @Test
    fun startSetsUpAnalyticsAndAirship() {
        val app = RuntimeEnvironment.getApplication() as FabricMobileBackend
        assertSame(app, FabricMobileBackend.getInstance())
        assertSame(FabricEventLogger.getInstance(app), app.eventLogger)
        awaitSdkEvent("app_started")

        val notificationManager = app.getSystemService(NotificationManager::class.java)
        // Exactly these three channel ids are expected. They are sorted first, so the order in
        // which they were created does not matter.
        assertEquals(listOf("editorial", "misc", "offers"), notificationManager.notificationChannels.map { it.id }.sorted())
        val pushManager = UAirship.shared().pushManager
        assertEquals("misc", pushManager.notificationFactory.notificationChannel)
        assertTrue(pushManager.userNotificationsEnabled)

        val inAppMessaging = UAirship.shared().inAppMessagingManager
        // In-app messaging starts paused. The next calls check that
        // setUserNotificationsEnabled(true) un-pauses it and false pauses it again.
        assertTrue(inAppMessaging.isPaused)
        app.setUserNotificationsEnabled(true)
        assertFalse(inAppMessaging.isPaused)
        app.setUserNotificationsEnabled(false)
        assertTrue(inAppMessaging.isPaused)
    }
}
