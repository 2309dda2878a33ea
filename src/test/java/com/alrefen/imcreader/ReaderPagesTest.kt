/*
 * Robolectric tests that open RendererActivity on the sample issue and check what the reader shows
 * and does: pager position and screen count, rendered pixels, per-page objects, the scrubber, page
 * broadcasts, link taps, URI commands and mail intents. Every test calls open, which keeps the
 * ActivityController so close can tear the activity down after the test. A pixel read near a
 * bitmap's top-left corner tells which page's rendering is on screen. High-resolution views fill
 * in later than the low-resolution ones, so tests poll with SampleIssue.idleUntil before reading
 * them.
 */
package com.alrefen.imcreader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.alrefen.imcreader.objects.ObservableScroller
import com.alrefen.imcreader.renderer.HQImageView
import com.alrefen.imcreader.renderer.NewZoomView
import com.alrefen.imcreader.renderer.PDFFragment
import com.alrefen.imcreader.renderer.RendererActivity
import com.alrefen.imcreader.renderer.SimpleWebView
import com.alrefen.imcreader.util.URIHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderPagesTest {

    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * Stays null until open runs, so in a test that never opened the reader close does nothing.
     */
    private var controller: ActivityController<RendererActivity>? = null

    @After
    fun close() {
        // Lifecycle steps run in order; each returns the same controller, so the calls chain.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * One activity per test: a second call would replace the stored controller, and close would
     * only tear down the newer activity.
     */
    private fun open(page: Int): RendererActivity {
        controller = SampleIssue.open(context, page)
        return controller!!.get()
    }

    // The view of the pager's current screen
    private fun currentPage(activity: RendererActivity): View =
        activity.supportFragmentManager.fragments.filterIsInstance<PDFFragment>()
            .first { it.requireArguments().getInt("position") == activity.viewPager.currentItem }.requireView()

    @Test
    fun opensAtTheGivenPageAndDrawsItFromItsPdf() {
        // Page numbers are zero-based, so 2 is the third page; in portrait each stack gets its own
        // screen, which gives the 4 screens checked below.
        val activity = open(2)
        assertEquals(2, activity.viewPager.currentItem)
        assertEquals(4, activity.viewPager.adapter!!.count)
        val page = currentPage(activity)
        assertTrue(page is NewZoomView)
        assertNotNull(page.findViewById<View>(47)) // an object of page 3's object JSON
        val lowRes = page.findViewById<ImageView>(R.id.pdfImage).drawable as BitmapDrawable
        assertEquals(Color.parseColor("#2E7D32"), lowRes.bitmap.getPixel(2, 2))
        // The HQ drawable is set after asynchronous rendering, so the test polls for up to 10
        // seconds before reading it.
        SampleIssue.idleUntil { page.findViewById<HQImageView>(R.id.hqView).drawable != null }
        val hq = (page.findViewById<HQImageView>(R.id.hqView).drawable as BitmapDrawable).bitmap
        // assertNear is used here because the high-resolution render is only expected to be within
        // 2 per channel of the fill colour.
        assertNear(Color.rgb(46, 125, 51), hq.getPixel(2, 2)) // page3.pdf's fill colour
        // Once the HQ bitmap is in place, the low-resolution image is expected to be hidden but
        // still laid out (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.pdfImage).visibility)
    }

    @Test
    fun goToPageMovesThePagerAndBroadcastsThePage() {
        val activity = open(0)
        val pages = mutableListOf<Int>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A broadcast without the page extra would show up as -1, so the list check below
                // also catches a missing extra.
                pages.add(intent.getIntExtra(RendererActivity.INTENT_KEY_HISTORIC_PAGE, -1))
            }
        }, IntentFilter(RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED))
        activity.goToPage(1)
        // The pager move and the broadcast are posted work; 200 ms of idling lets both finish.
        SampleIssue.idle(200)
        assertEquals(1, activity.viewPager.currentItem)
        // Exactly one broadcast is expected for a single page change.
        assertEquals(listOf(1), pages)
        assertNotNull(currentPage(activity).findViewById<View>(43)) // page 2's objects
    }

    @Test
    fun aStackOfSeveralPagesScrolls() {
        // Screen 3 holds a stack of two pages, so its view is a scroller rather than a zoom view.
        val activity = open(3)
        val page = currentPage(activity)
        assertTrue(page is ObservableScroller)
        // The low-resolution container holds one child per page of the stack.
        assertEquals(2, page.findViewById<LinearLayout>(R.id.lowResContainer).childCount)
        // The cast to ImageView? lets getChildAt return null while the second HQ child has not
        // been added yet.
        SampleIssue.idleUntil { (page.findViewById<LinearLayout>(R.id.hqContainer).getChildAt(1) as ImageView?)?.drawable != null }
        val hq = (page.findViewById<LinearLayout>(R.id.hqContainer).getChildAt(1) as ImageView).drawable as BitmapDrawable
        assertNear(Color.rgb(240, 107, 0), hq.bitmap.getPixel(2, 2)) // page5.pdf, the stack's second page
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsSpreadsOfTwoPages() {
        val activity = open(2) // portrait page 2 is the right-hand page of landscape screen 1
        // In landscape the 4 pages fold into 3 screens.
        assertEquals(3, activity.viewPager.adapter!!.count)
        assertEquals(1, activity.viewPager.currentItem)
        val page = currentPage(activity)
        assertNotNull(page.findViewById<View>(43)) // left page (page 2) objects
        assertNotNull(page.findViewById<View>(47)) // right page (page 3) objects
        val lowRes = (page.findViewById<ImageView>(R.id.pdfImage).drawable as BitmapDrawable).bitmap
        assertEquals(Color.parseColor("#1565C0"), lowRes.getPixel(2, 2))
        // width - 3 is the same 2-pixel inset from the right edge as x = 2 is from the left,
        // because the last column is width - 1; this samples the right-hand page of the spread.
        assertEquals(Color.parseColor("#2E7D32"), lowRes.getPixel(lowRes.width - 3, 2))
    }

    @Test
    fun scrubberShowsThumbnailsAndATapGoesToThatPage() {
        val activity = open(0)
        // The scrubber opens with an animation and loads thumbnails, hence the 300 ms idle.
        activity.toggleRendererScrubber()
        SampleIssue.idle(300)
        val strip = activity.findViewById<LinearLayout>(R.id.scrubberInnerLinearLayout)
        assertTrue(strip.isShown)
        // One thumbnail per page, in page order.
        assertEquals(4, strip.childCount)
        val thumb = (strip.getChildAt(0) as ImageView).drawable as BitmapDrawable
        assertEquals(Color.parseColor("#C62828"), thumb.bitmap.getPixel(2, 2))
        // The third thumbnail (index 2) should bring the pager to screen 2.
        strip.getChildAt(2).performClick()
        SampleIssue.idle(200)
        assertEquals(2, activity.viewPager.currentItem)
    }

    @Test
    fun theActionBarsHomeClosesTheReader() {
        val activity = open(0)
        // The scrubber is opened first, and the home control is then expected to be visible along
        // with it.
        activity.toggleRendererScrubber()
        SampleIssue.idle(300)
        val home = activity.findViewById<View>(R.id.rendererHomeAsUpWrapper)
        assertTrue(home.isShown)
        home.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksAndUriCommandsAct() {
        val activity = open(0)
        val page = currentPage(activity)
        tap(page.findViewById(16)) // navigation to stack order 3
        SampleIssue.idle(200)
        // Stack order 3 becomes pager index 2, because orders count from 1 and pager positions
        // from 0.
        assertEquals(2, activity.viewPager.currentItem)

        // A percent-encoded command is accepted just like plain JSON; here it moves the pager from
        // screen 2 back to 1.
        URIHelper.getInstance().processURIStream("%7B%22direction%22%3A%22left%22%7D", activity)
        assertEquals(1, activity.viewPager.currentItem)
        URIHelper.getInstance().processURIStream("{\"page\":0}", activity)
        assertEquals(0, activity.viewPager.currentItem)
        // Lets page 0's view finish setting up its objects before one of them is tapped.
        SampleIssue.idle(300)

        tap(currentPage(activity).findViewById(18)) // hyperlink
        // nextStartedActivity removes and returns the oldest intent the shadow recorded, so each
        // call reads a new one.
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(SimpleWebView::class.java.name, web.component!!.className)
        assertEquals("http://127.0.0.1/sample-story.html", web.getStringExtra("url"))

        URIHelper.getInstance().processURIStream("{\"toggleScrubber\":1}", activity)
        SampleIssue.idle(300)
        assertTrue(activity.findViewById<View>(R.id.scrubberInnerLinearLayout).isShown)
        URIHelper.getInstance().processURIStream("{\"exitIssue\":1}", activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aMailLinksCcReachesTheMailApp() {
        val activity = open(0)
        // The cc query parameter is expected to arrive as a one-element EXTRA_CC array.
        activity.processLink("mailto:editor@example.com?cc=letters@example.com")
        assertArrayEquals(arrayOf("letters@example.com"), shadowOf(activity).nextStartedActivity.getStringArrayExtra(Intent.EXTRA_CC))
        activity.processLink("mailto:editor@example.com")
        // Without a cc parameter the intent carries no EXTRA_CC at all, so the array comes back
        // null.
        assertNull(shadowOf(activity).nextStartedActivity.getStringArrayExtra(Intent.EXTRA_CC))
    }

    @Test
    fun aPageCommandFollowedByAQuestionMarkStillGoesToThatPage() {
        val activity = open(0)
        // A trailing question mark after the encoded command must not keep it from being read as
        // page 2.
        URIHelper.getInstance().processURIStream("%7B%22page%22%3A2%7D?", activity)
        assertEquals(2, activity.viewPager.currentItem)
    }
}

/**
 * A down event at time 0 and an up event at time 50 ms, both at (5, 5) in the view's own
 * coordinates, sent straight to the view rather than through the window; the press is far shorter
 * than a long-press. Both events are recycled afterwards.
 */
fun tap(view: View) {
    val down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0)
    val up = android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 5f, 5f, 0)
    view.dispatchTouchEvent(down)
    view.dispatchTouchEvent(up)
    down.recycle()
    up.recycle()
}

/**
 * Compares red, green and blue separately and ignores alpha. For example, expected (46, 125, 51)
 * passes against (46, 125, 50) but fails against (46, 125, 54). The failure message masks alpha
 * off and prints both colours as six hex digits.
 */
fun assertNear(expected: Int, actual: Int) {
    val near = Math.abs(Color.red(expected) - Color.red(actual)) <= 2 && Math.abs(Color.green(expected) - Color.green(actual)) <= 2 &&
        Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2
    assertTrue("expected #%06X, was #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF), near)
}
