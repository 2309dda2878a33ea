/*
 * Checks the retry button of the no-connection screen under Robolectric. The application's
 * ConnectivityManager shadow is switched between a disconnected and a connected WIFI network, and
 * each click is judged by whether the activity finishes and which result code it sets.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NoInternetActivityTest {

    /**
     * Replaces the active network on the ConnectivityManager shadow, so each later click sees
     * whichever state was set last.
     */
    private fun setConnected(connected: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    @Test
    fun retryStaysWhileOfflineAndFinishesWithTheReconnectResultOnceOnline() {
        setConnected(false)
        val activity = Robolectric.buildActivity(NoInternetActivity::class.java).setup().get()
        val retry = activity.findViewById<Button>(R.id.btn_retry)

        // While offline, the click must leave the screen open.
        retry.performClick()
        assertFalse(activity.isFinishing)

        setConnected(true)
        retry.performClick()
        assertTrue(activity.isFinishing)
        // Once online, the click finishes the screen with RESULT_RECONNECTED as its result code.
        assertEquals(NoInternetActivity.RESULT_RECONNECTED, shadowOf(activity).resultCode)
    }
}
