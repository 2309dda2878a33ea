/*
 * Drives the reader activity through Robolectric on pages of the sample issue and checks how its
 * objects answer taps, drags, animation time and calls from a game's JavaScript bridge. Each test
 * opens the activity through SampleIssue at a page index and keeps the controller, so the @After
 * step can pause, stop and destroy it. Objects are found by the numeric view ids their JSON gives
 * them. Some tests run in landscape through a Config qualifier, or rewrite a page's JSON before
 * the reader opens.
 */
package com.alrefen.imcreader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrefen.imcreader.renderer.RendererActivity
import com.alrefen.imcreader.renderer.objects.CrossWalkObject
import com.alrefen.imcreader.renderer.objects.FullScreenGallery
import com.alrefen.imcreader.renderer.objects.FullScreenRotatingImage
import com.alrefen.imcreader.renderer.objects.HTMLObject
import com.alrefen.imcreader.renderer.objects.RotatingImageObject
import com.alrefen.imcreader.renderer.objects.ScrollingPDFObject
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderInteractionTest {

    private val context = RuntimeEnvironment.getApplication() as Context
    private var controller: ActivityController<RendererActivity>? = null
    private lateinit var activity: RendererActivity
    /**
     * The address the URL HTML objects on the opened pages must load, both inline and in the
     * full-screen viewer.
     */
    private val url = "http://127.0.0.1:8765/pages/archive.html"

    @After
    fun close() {
        // The null checks let a test that built no activity pass through teardown.
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(page: Int) {
        controller = SampleIssue.open(context, page)
        activity = controller!!.get()
    }

    /**
     * Looks a view up by its object id and throws a null-pointer exception at once when no such
     * object was built, so a missing object shows as a crash and not as a later wrong assertion.
     */
    private fun <T : View> obj(id: Int): T = activity.findViewById<T>(id)!!

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scrollingContentsShowInsideTheScrollingAreaAtTheObjectsScale() {
        open(2)
        val content = obj<ScrollingPDFObject>(51).findViewById<View>(61)
        assertEquals(R.id.panLayout, (content.parent as View).id)
        // The scrolled content is sized by the page scale: 400 units × 320/768 = 166.67, rounded
        // to 167 px.
        assertEquals(Math.round(400 * 320f / 768), content.layoutParams.width)
    }

    @Test
    fun aUrlHtmlObjectLoadsItsUrlInlineAndFullScreen() {
        open(2)
        // The inline web view is the HTMLObject's first child, and its shadow records the last URL
        // it was asked to load.
        assertEquals(url, shadowOf(obj<HTMLObject>(55).getChildAt(0) as WebView).lastLoadedUrl)
        tap(obj(56))
        // The full-screen viewer gets the same address through the url extra of the next started
        // intent.
        assertEquals(url, shadowOf(activity).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun theGamesParseUriFromItsBridgeThreadTurnsThePageEachTime() {
        open(2)
        // The game's web view is added by posted work, so the test idles until the CrossWalkObject
        // has a child.
        SampleIssue.idleUntil { obj<CrossWalkObject>(54).childCount > 0 }
        // Fetches the object registered on the web view under the name Limpet, the name the game's
        // script calls.
        val limpet = shadowOf(obj<CrossWalkObject>(54).getChildAt(0) as WebView).getJavascriptInterface("Limpet")
        val pages = mutableListOf<Int>()
        // Each page-change broadcast appends its page extra, or -1 when the extra is absent, so
        // the list records both order and count.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                pages.add(intent.getIntExtra(RendererActivity.INTENT_KEY_HISTORIC_PAGE, -1))
            }
        }, IntentFilter(RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED))
        fun fromBridge(query: String) {
            // Calls parseUri by reflection on a new thread given its own Looper, as a bridge call
            // arrives off the main thread; join waits for it before idle() runs any work it
            // posted.
            thread { Looper.prepare(); limpet.javaClass.getMethod("parseUri", String::class.java).invoke(limpet, query) }.join()
            idle()
        }
        fromBridge("{\"direction\":\"right\"}")
        fromBridge("{\"direction\":\"left\"}")
        // Right from the opened page gives 3, then left gives 2: one broadcast for each call, none
        // lost or doubled.
        assertEquals(listOf(3, 2), pages)
    }

    @Test
    fun fullScreenGalleryAnd360OpenOnEachTap() {
        open(1)
        // Taps the gallery and 360 launchers in turn, twice over, so four starts are expected.
        repeat(2) { tap(obj(46)); tap(obj(48)) }
        // Drains the started intents until nextStartedActivity returns null.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component!!.className }.toList()
        val pair = listOf(FullScreenGallery::class.java.name, FullScreenRotatingImage::class.java.name)
        // Both sides are sorted, so only the count of each viewer matters and not the order of the
        // starts.
        assertEquals((pair + pair).sorted(), started.sorted())
    }

    @Test
    fun anInline360StepsByItsAnimationAndByADrag() {
        open(2)
        val rotating = obj<RotatingImageObject>(47)
        val image = rotating.getChildAt(0) as ImageView
        // Samples the pixel at (30, 30) of the frame now shown, to tell the frames apart by
        // colour.
        fun colour() = (image.drawable as BitmapDrawable).bitmap.getPixel(30, 30)
        val colours = listOf("#D32F2F", "#388E3C", "#1976D2").map { Color.parseColor(it) }
        // Moves the main looper's clock on by 500 ms so the stepping animation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(colours[1], colour()) // loop 1: one step
        rotating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // A 10 px drag to the right advances one more frame, to the third colour.
        rotating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20f, 10f, 0))
        assertEquals(colours[2], colour())
    }

    @Test
    fun aNonInteractiveBoxDoesNothingOnATap() {
        open(0)
        tap(obj(22))
        idle()
        // 14 stays hidden; a click on 12 shows it in the landscape test, so this checks that 22's
        // tap ran no action.
        assertEquals(View.INVISIBLE, obj<View>(14).visibility)
    }

    @Test
    @Config(qualifiers = "land")
    fun aDirectionBoxMovesOneScreenInLandscape() {
        open(2) // landscape screen 1: pages 2 and 3
        // The custom interface's boxes are added later, so the test idles until 73 exists.
        SampleIssue.idleUntil { activity.findViewById<View>(73) != null }
        tap(obj(73)) // the custom interface's {"direction":"right"} box
        idle()
        // One screen to the right of screen 1 lands on pager item 2.
        assertEquals(2, activity.viewPager.currentItem)
    }

    @Test
    @Config(qualifiers = "land")
    fun aPageBoxActsInLandscape() {
        open(0)
        // Waits for the page's boxes to be built in the landscape layout before clicking.
        SampleIssue.idleUntil { activity.findViewById<View>(12) != null }
        obj<View>(12).performClick()
        assertEquals(View.VISIBLE, obj<View>(14).visibility)
    }

    @Test
    fun anInline360WithANullLoopIsStillBuilt() {
        // The lambda gets the issue folder and rewrites page3.json in it before the reader is
        // built, giving object 0 a JSON null loop.
        controller = SampleIssue.open(context, 2) { dir ->
            val file = File(dir, "objects/page3.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("0").put("loop", JSONObject.NULL)
            file.writeText(json.toString())
        }
        activity = controller!!.get()
        // A null loop must not stop the object from being built as a RotatingImageObject.
        assertTrue(obj<View>(47) is RotatingImageObject)
    }
}
