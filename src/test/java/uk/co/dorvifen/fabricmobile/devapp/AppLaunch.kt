/*
 * The loop in start pumps the main looper, builds each newly started activity from its own intent
 * and resets a quiet-turn counter whenever one appears. It stops after a minute, or after 40 turns
 * in a row with no new activity while the current one is the storefront or is finishing. report
 * and screenshot only read views.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendServer
import standin.sdk.SdkServer
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.LinkDispatcherActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start command (see README): starts the stand-in servers, lets Robolectric create the
 * Application and launch the launcher activity (or the link dispatcher with -Dlink=URI), follows
 * each activity started until the storefront shows, prints each one's visible text and saves a
 * screenshot of the last one under target/screenshots/. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLaunch {

    @Test
    fun start() {
        // The backend is started before any activity, so the app's first requests have a server to
        // reach.
        BackendServer.start()
        // The SDK stand-in at the port the app's settings name (unless one already runs there)
        val sdkServer = try { SdkServer(8766) } catch (e: java.net.BindException) { null }
        try {
            val link = System.getProperty("link")
            // A missing or blank link property launches the splash activity.
            var activity: Activity = if (link.isNullOrBlank()) {
                Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            } else {
                Robolectric.buildActivity(LinkDispatcherActivity::class.java,
                    Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
            }
            report(activity)
            val deadline = System.currentTimeMillis() + 60_000
            var settled = 0
            // Each turn lasts at least 50 ms, so 40 quiet turns come to about 2 seconds with
            // nothing new started.
            while (System.currentTimeMillis() < deadline && settled < 40) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                // Takes at most one recorded intent per turn; any others wait for later turns.
                val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                // Intents without a component are skipped and do not reset the counter.
                if (next != null && next.component != null) {
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(next.component!!.className) as Class<Activity>
                    activity = Robolectric.buildActivity(type, next).setup().get()
                    report(activity)
                    settled = 0
                } else if (activity is StorefrontActivity || activity.isFinishing) {
                    settled++
                }
            }
            report(activity)
            screenshot(activity)
        } finally {
            sdkServer?.close()
        }
    }

    private fun report(activity: Activity) {
        println("ACTIVITY " + activity.javaClass.name)
        texts(activity.window.decorView).forEach { println("  TEXT " + it) }
    }

    private fun texts(view: View): List<String> {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return emptyList()
        // TextView subclasses count too; blank text is dropped.
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView.rootView
        // At least 1 pixel each way, because createBitmap rejects a width or height of zero.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        // The relative path resolves against the working directory; the result of mkdirs is not
        // checked.
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT " + out.absolutePath)
    }
}
