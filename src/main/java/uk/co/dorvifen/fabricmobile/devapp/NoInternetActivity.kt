package uk.co.dorvifen.fabricmobile.devapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

class NoInternetActivity : AppCompatActivity() {

    private var retryTimer: Timer? = null

    /**
     * restartTimer is false for the retry button, so a manual tap does not start a second timer
     * alongside the one already running.
     */
    private fun checkConnection(restartTimer: Boolean) {
        Log.v(TAG, "Checking connection...")
        if (ConnectivityChecker.isConnected(this@NoInternetActivity.applicationContext)) {
            Log.v(TAG, "- Yep")
            // The result tells the splash screen, which started this screen for a result, to
            // read the feeds again.
            setResult(RESULT_RECONNECTED, Intent())
            // Finishing the activity, rather than ending the process, is how both a tap and the
            // timer leave this screen once online, so the result reaches the splash screen.
            finish()
        } else {
            Log.v(TAG, "- Nope.")
            if (restartTimer) {
                startRetryTimer()
            }
        }
    }

    //Fallback If users don't retry
    private fun startRetryTimer() {
        Log.v(TAG, "Starting retry timer...")
        if (isDestroyed) return
        // Each retry replaces the previous Timer thread, which is cancelled; run() executes off
        // the main thread every 5000 ms until connected.
        retryTimer?.cancel()
        val timer = Timer()
        retryTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                checkConnection(true)
            }
        }, 5000)
    }

    // Don't leave user on no internet activity if going back
    override fun onBackPressed() {
        exitProcess(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        retryTimer?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "Showing no internet activity...")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)
        val retryButton = findViewById<Button>(R.id.btn_retry)
        // The button only checks once; the timer started below keeps retrying on its own.
        retryButton.setOnClickListener { checkConnection(false) }
        startRetryTimer()
    }

    companion object {
        val TAG = "Fabric." + NoInternetActivity::class.java.simpleName
        const val RESULT_RECONNECTED = 1001
    }
}
