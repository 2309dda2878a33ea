/*
 * Checks that the reader builds each kind of page object from the sample issue's JSON, and that
 * its full-screen viewers, media controls, custom interface, JavaScript bridge and camera screen
 * act as the JSON asks. Most tests open RendererActivity through SampleIssue and find objects by
 * their JSON ids; some rewrite a JSON file before opening to test null, missing or malformed
 * fields. Viewer activities are built by Robolectric from the intent an object started, which
 * started() reads back. A custom WebView shadow records the initial scale and the debugging
 * switch, and the media shadows get registered durations before use.
 */
package com.alrefen.imcreader

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Transformation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.alrefen.imcreader.renderer.RendererActivity
import com.alrefen.imcreader.renderer.ZoomableImageView
import com.alrefen.imcreader.renderer.objects.BackgroundDrawable
import com.alrefen.imcreader.renderer.objects.CameraActivity
import com.alrefen.imcreader.renderer.objects.CrossWalkObject
import com.alrefen.imcreader.renderer.objects.CustomCameraButton
import com.alrefen.imcreader.renderer.objects.FullScreenGallery
import com.alrefen.imcreader.renderer.objects.FullScreenPanZoom
import com.alrefen.imcreader.renderer.objects.FullScreenRotatingImage
import com.alrefen.imcreader.renderer.objects.FullscreenVideoView
import com.alrefen.imcreader.renderer.objects.GalleryObject
import com.alrefen.imcreader.renderer.objects.HTMLObject
import com.alrefen.imcreader.renderer.objects.ImageObject
import com.alrefen.imcreader.renderer.objects.InteractiveObject
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject
import com.alrefen.imcreader.renderer.objects.RendererWebView
import com.alrefen.imcreader.renderer.objects.RotatingImageObject
import com.alrefen.imcreader.renderer.objects.ScrollingPDFObject
import com.alrefen.imcreader.renderer.objects.VideoObject
import com.alrefen.imcreader.renderer.pageviews.CustomInterfaceView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderObjectsTest {

    private val context = RuntimeEnvironment.getApplication() as Context
    private var controller: ActivityController<RendererActivity>? = null
    private lateinit var activity: RendererActivity

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    // Opens the reader on page 2 of the sample, so pages 1 to 3 and their objects are built
    private fun open(page: Int = 1) {
        controller = SampleIssue.open(context, page)
        activity = controller!!.get()
    }

    /**
     * Throws a null-pointer exception when no object has the id.
     */
    private fun <T : View> obj(id: Int): T = activity.findViewById<T>(id)!!

    private fun media(path: String) = "file://" + File(context.filesDir, "issues/sample-issue-1/$path").path

    private fun touch(view: View) {
        // A lone ACTION_DOWN at (2, 2) is enough for the objects touched this way to start their
        // viewer; no ACTION_UP follows.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2f, 2f, 0)
        view.dispatchTouchEvent(down)
        // The event is recycled once dispatched, as the test keeps no reference to it.
        down.recycle()
    }

    /**
     * Pops the next recorded start, or null when none is left, so each call reads a different
     * intent.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aPageWithAMalformedObjectJsonOpensWithoutItsObjects() {
        // page3.json is cut off after its opening brace, so parsing it throws.
        controller = SampleIssue.open(context, 1) { File(it, "objects/page3.json").writeText("{\"objects\": {") }
        activity = controller!!.get()
        assertNotNull(activity.findViewById<View>(41)) // page 2's objects are built
        assertNull(activity.findViewById<View>(47)) // page 3's unreadable JSON gives no objects, and no crash
    }

    @Test
    fun aLargeImageIsTiledWithEachTileAtItsOwnSize() {
        controller = SampleIssue.open(context, 1) { dir -> // image 11 made 2600 units wide: 1083 px, past the 1024 px limit
            val file = File(dir, "objects/page1.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("0").put("objectWidth", 2600)
            file.writeText(json.toString())
        }
        activity = controller!!.get()
        val tiles = obj<ImageObject>(11).getChildAt(0) as ViewGroup
        // The tiles are added by posted work, so the test idles until both exist.
        SampleIssue.idleUntil { tiles.childCount == 2 }
        val sizes = (0 until tiles.childCount).map { tiles.getChildAt(it).layoutParams }.map { it.width to it.height }
        // 1083 px splits into one 1024 px tile and a 59 px remainder (1083 − 1024); the list is
        // sorted by width because tile order is not checked.
        assertEquals(listOf(59 to 67, 1024 to 67), sizes.sortedBy { it.first })
    }

    @Test
    fun aNestedObjectWithoutAnIdIsAddedOnce() {
        controller = SampleIssue.open(context, 0) { dir -> // the nested box of 17 loses its objectId
            val file = File(dir, "objects/nested.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("0").remove("objectId")
            file.writeText(json.toString())
        }
        activity = controller!!.get()
        val box = obj<ViewGroup>(17)
        // A further global-layout pass must not add the nested object a second time, so the count
        // stays 1.
        box.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(1, box.childCount)
    }

    @Test
    fun anObjectWithANullAlphaShowsOnATap() {
        controller = SampleIssue.open(context, 0) { dir -> // 17, shown by 12's tap, given "alpha": null
            val file = File(dir, "objects/page1.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("7").put("alpha", JSONObject.NULL)
            file.writeText(json.toString())
        }
        activity = controller!!.get()
        // 12's click runs the action that shows 17.
        obj<View>(12).performClick()
        assertEquals(View.VISIBLE, obj<View>(17).visibility)
    }

    /** Keeps the initial scale and the debugging switch, which Robolectric's WebView drops */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * The last percent passed to setInitialScale, 0 until it is called.
         */
        var scale = 0

        @Implementation
        protected fun setInitialScale(percent: Int) {
            scale = percent
        }

        companion object {
            /**
             * Held in the companion because setWebContentsDebuggingEnabled is static on WebView.
             */
            var debugging = false

            /**
             * Maps this static function onto WebView's method of that name.
             */
            @Implementation(methodName = "setWebContentsDebuggingEnabled") @JvmStatic
            fun recordDebugging(enabled: Boolean) {
                debugging = enabled
            }
        }
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun anInlineHtmlObjectFitsItsWidthOnScreenWithDebuggingOff() {
        open()
        val web = obj<HTMLObject>(52).getChildAt(0) as WebView
        // Object width of 300 units × 320/768 = 125 px; 125 × 100 / 300 in integer division gives
        // 41, the percent that fits 300 units of content into 125 px.
        assertEquals(Math.round(300 * 320f / 768) * 100 / 300, Shadow.extract<RecordingWebView>(web).scale)
        // The debugging switch must never have been turned on.
        assertFalse(RecordingWebView.debugging)
    }

    @Test
    fun anInlineHtmlObjectWithANullWidthStillLoads() {
        controller = SampleIssue.open(context, 1) { dir -> // html 52 given "objectWidth": null
            val file = File(dir, "objects/page3.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("5").put("objectWidth", JSONObject.NULL)
            file.writeText(json.toString())
        }
        activity = controller!!.get()
        // With a null width the object still loads its HTML file.
        assertEquals(media("html/widget.html"), shadowOf(obj<HTMLObject>(52).getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun eachObjectTypeIsBuiltWithItsFrameFromTheJson() {
        open()
        val scale = 320f / 768 // the page fitted to the 320 px wide screen
        val box = obj<InteractiveObject>(12)
        // With scale 0.4167: x = 40 × scale ≈ 16.7, y = 240 × scale = 100, width = round(83.3) =
        // 83; positions may be off by up to 0.5 px.
        assertEquals(40 * scale, box.x, 0.5f)
        assertEquals(240 * scale, box.y, 0.5f)
        assertEquals(Math.round(200 * scale), box.layoutParams.width)
        assertEquals(0.8f, box.alpha, 0.001f)
        assertTrue(box.background is BackgroundDrawable)
        // The image is decoded by posted work, so the test waits for a drawable before reading a
        // pixel.
        SampleIssue.idleUntil { (obj<ViewGroup>(11).getChildAt(0) as ImageView).drawable != null }
        val picture = (obj<ViewGroup>(11).getChildAt(0) as ImageView).drawable as BitmapDrawable
        assertEquals(Color.parseColor("#00838F"), picture.bitmap.getPixel(1, 1))
        assertTrue(obj<View>(11) is ImageObject)
        assertTrue(obj<View>(41) is VideoObject)
        // The gallery's first child holds a LinearLayout with one child for each picture, two in
        // the sample.
        assertEquals(2, ((obj<GalleryObject>(45).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout).childCount)
        assertTrue(obj<View>(47) is RotatingImageObject)
        assertTrue(obj<ViewGroup>(49).getChildAt(0) is ZoomableImageView)
        assertTrue(obj<View>(51) is ScrollingPDFObject)
        assertTrue(obj<HTMLObject>(52).getChildAt(0) is WebView)
        assertTrue(obj<CrossWalkObject>(54).getChildAt(0) is WebView)
    }

    @Test
    fun eventActionsShowAndHideObjectsAndGroups() {
        open(0)
        assertEquals(View.INVISIBLE, obj<View>(20).visibility) // hidden by 19's onLoad action
        assertEquals(View.INVISIBLE, obj<View>(14).visibility)
        assertEquals(View.INVISIBLE, obj<View>(17).visibility)
        assertNotNull(obj<ViewGroup>(17).findViewById(31)) // its nested objectJson
        obj<View>(12).performClick()
        assertEquals(View.VISIBLE, obj<View>(14).visibility) // group 5
        assertEquals(View.VISIBLE, obj<View>(15).visibility)
        // The same click hides 13.
        assertEquals(View.INVISIBLE, obj<View>(13).visibility)
        assertEquals(View.VISIBLE, obj<View>(17).visibility)
        obj<View>(21).performClick() // uriString {"page":3}
        assertEquals(3, activity.viewPager.currentItem)
    }

    @Test
    fun galleryAnd360ViewersOpenFromTheirObjects() {
        open()
        touch(obj(46))
        val galleryIntent = started()
        assertEquals(FullScreenGallery::class.java.name, galleryIntent.component!!.className)
        // The gallery intent carries the issue id and the page scale as extras.
        assertEquals(42L, galleryIntent.getLongExtra("ISSUE_ID", 0))
        assertEquals(320f / 768, galleryIntent.getFloatExtra("OBJECT_SCALE", 0f), 0.001f)
        val gallery = Robolectric.buildActivity(FullScreenGallery::class.java, galleryIntent).setup().get()
        // Lets the gallery's posted loading run before its items are read.
        SampleIssue.idle(200)
        val items = gallery.findViewById<LinearLayout>(R.id.galleryItemWrapper)
        assertEquals(2, items.childCount)
        val caption = items.getChildAt(1).findViewById<TextView>(R.id.galleryText)
        assertEquals("Second picture", caption.text.toString())
        items.getChildAt(1).findViewById<View>(R.id.galleryImage).performClick()
        // A click on the second image hides its caption.
        assertEquals(View.INVISIBLE, caption.visibility)

        touch(obj(48))
        val rotating = Robolectric.buildActivity(FullScreenRotatingImage::class.java, started()).setup().get()
        // The 360 viewer's content view is the ImageView itself.
        val image = rotating.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        fun colour() = (image.drawable as BitmapDrawable).bitmap.getPixel(30, 30)
        val colours = listOf("#D32F2F", "#388E3C", "#1976D2").map { Color.parseColor(it) }
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)) // stops the stepping
        // Where the stepping stopped is not fixed, so the starting frame is read from the colour
        // shown.
        val first = colours.indexOf(colour())
        for (step in 1..3) { // steps forward by dragging right, coming round past the last image
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f + step * 10, 10f, 0))
            // Each 10 px step to the right advances one frame; (first + step) % 3 wraps from the
            // third colour back to the first.
            assertEquals(colours[(first + step) % 3], colour())
        }
    }

    @Test
    fun theFullScreen360StepsEveryTenthOfASecond() {
        open()
        touch(obj(48))
        val rotating = Robolectric.buildActivity(FullScreenRotatingImage::class.java, started()).setup().get()
        val image = rotating.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        fun shown() = (image.drawable as BitmapDrawable).bitmap
        var last = shown()
        var steps = 0
        // 31 frames from 0 to 300 ms; each call to getTransformation drives the animation by hand
        // at that time.
        for (time in 0L..300L step 10) { // a frame every 10 ms, each asking the animation where it stands
            image.animation.getTransformation(time, Transformation())
            // A step is counted whenever a different Bitmap object is shown, compared by identity.
            if (shown() !== last) { steps++; last = shown() }
        }
        // One step every 100 ms gives 2 or 3 steps in 300 ms, depending on where the first change
        // falls.
        assertTrue("$steps steps in 300 ms", steps in 2..3)
    }

    @Test
    fun theWebViewerKeepsToTheObjectsInteractionAndScrolling() {
        // Starts RendererWebView on the widget with the two flags and returns its WebView, the
        // content view's first child.
        fun viewer(interaction: Boolean, scrolling: Boolean): WebView {
            val intent = Intent(context, RendererWebView::class.java).putExtra("url", media("html/widget.html"))
                .putExtra(RendererWebView.INTERACTION_ENABLED, interaction).putExtra(RendererWebView.SCROLLING_ENABLED, scrolling)
            val web = Robolectric.buildActivity(RendererWebView::class.java, intent).setup().get()
            return web.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        }
        // True means the event was consumed before the page could use it.
        fun taken(web: WebView, action: Int) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
        // With interaction off, even a touch-down is taken.
        assertTrue(taken(viewer(interaction = false, scrolling = true), MotionEvent.ACTION_DOWN))
        val still = viewer(interaction = true, scrolling = false)
        // Interaction on and scrolling off: taps pass through and moves are taken.
        assertFalse(taken(still, MotionEvent.ACTION_DOWN))
        assertTrue(taken(still, MotionEvent.ACTION_MOVE))
        // Both on: moves pass through to the page.
        assertFalse(taken(viewer(interaction = true, scrolling = true), MotionEvent.ACTION_MOVE))
    }

    @Test
    fun panZoomVideoAndWebViewersOpenFromTheirObjects() {
        open()
        obj<View>(50).performClick()
        val panZoomIntent = started()
        // The object's maximum zoom travels as MAX_ZOOM and becomes the viewer's maxScale.
        assertEquals(4f, panZoomIntent.getFloatExtra("MAX_ZOOM", 0f), 0f)
        val panZoom = Robolectric.buildActivity(FullScreenPanZoom::class.java, panZoomIntent).setup().get()
        val ssiv = panZoom.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SubsamplingScaleImageView
        assertEquals(4f, ssiv.maxScale, 0f)

        obj<View>(42).performClick()
        val videoIntent = started()
        // The clip's file URI is passed on and set on the full-screen VideoView.
        assertEquals(media("media/clip.mp4"), videoIntent.getStringExtra(VideoObject.VIDEO_FILE))
        val video = Robolectric.buildActivity(FullscreenVideoView::class.java, videoIntent).setup().get()
        assertEquals(media("media/clip.mp4"), shadowOf(video.findViewById<VideoView>(R.id.videoActivityFullScreen)).videoPath)

        val html = obj<HTMLObject>(53)
        html.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        val webIntent = started()
        assertEquals(RendererWebView::class.java.name, webIntent.component!!.className)
        val web = Robolectric.buildActivity(RendererWebView::class.java, webIntent).setup().get()
        val webView = web.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(media("html/widget.html"), shadowOf(webView).lastLoadedUrl)
        assertFalse(webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0))) // no flags: it scrolls
    }

    @Test
    fun anInlineVideoStartsOnATapAndItsControllerShows() {
        // Registers the clip's 5000 ms duration so the shadow player can prepare it and report
        // that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(media("media/clip.mp4"))), ShadowMediaPlayer.MediaInfo(5000, 0))
        open()
        val video = obj<VideoObject>(41)
        video.performClick()
        val texture = (0 until video.childCount).map { video.getChildAt(it) }.filterIsInstance<TextureView>().single()
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 60) // the device's surface
        SampleIssue.idle(100)
        val seekBar = video.findViewById<SeekBar>(R.id.media_controller_seek_bar)
        // The seek bar's range is the clip's duration in ms.
        assertEquals(5000, seekBar.max)
        // The controller is the seek bar's grandparent; it starts hidden, and a tap on the texture
        // shows it.
        val controller = seekBar.parent.parent as View
        assertEquals(View.INVISIBLE, controller.visibility)
        texture.performClick()
        assertEquals(View.VISIBLE, controller.visibility)
    }

    @Test
    fun theOverlayAudioPlayerOpensAndItsControlsRespond() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(media("media/track.wav"))), ShadowMediaPlayer.MediaInfo(3000, 0))
        open()
        touch(obj(43))
        SampleIssue.idle(100)
        val player = activity.fragmentManager.findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT).view!!
        // The artist and song shown come from the object's JSON.
        assertEquals("Sample Band", player.findViewById<TextView>(R.id.media_controller_artist).text.toString())
        assertEquals("Sample Song", player.findViewById<TextView>(R.id.media_controller_song).text.toString())
        assertEquals(3000, player.findViewById<SeekBar>(R.id.media_controller_seek_bar).max)
        player.findViewById<View>(R.id.media_controller_expand_collapse).performClick()
        // Collapsing the player hides its progress bar.
        assertEquals(View.INVISIBLE, player.findViewById<View>(R.id.collapsible_progress_bar).visibility)
        player.findViewById<View>(R.id.media_controller_play).performClick()
        // Removing the overlay detaches its fragment once posted work runs.
        activity.removeAudioOverlayPlayer()
        SampleIssue.idle(100)
        assertEquals(null, activity.fragmentManager.findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT))
    }

    @Test
    fun thePagesCustomInterfaceLoadsItsObjects() {
        open()
        // The custom interface's objects arrive later, so the test waits for 71.
        SampleIssue.idleUntil { activity.findViewById<View>(71) != null }
        val overlay = activity.findViewById<RelativeLayout>(R.id.overlayView)
        assertTrue(overlay.getChildAt(0) is CustomInterfaceView)
        assertNotNull(overlay.findViewById<View>(72))
        // Going to page 0 clears the opened page's interface objects from the overlay.
        activity.goToPage(0)
        SampleIssue.idle(200)
        assertEquals(null, overlay.findViewById<View>(71))
    }

    @Test
    fun theLimpetBridgeAnswersAndSavesSnapshots() {
        open()
        SampleIssue.idleUntil { obj<CrossWalkObject>(54).childCount > 0 }
        val limpet = shadowOf(obj<CrossWalkObject>(54).getChildAt(0) as WebView).getJavascriptInterface("Limpet")
        val bridge = limpet.javaClass
        // The bridge reports the screen size Robolectric emulates, 320 × 470.
        assertEquals(320, bridge.getMethod("getDeviceWidth").invoke(limpet))
        assertEquals(470, bridge.getMethod("getDeviceHeight").invoke(limpet))
        // Reads the sample PNG from a path relative to the test's working directory.
        val png = File("stubs/data/issues/sample-issue-1/images/pic.png").readBytes()
        // Sends it back as a base64 data URI, the form a canvas snapshot takes in JavaScript.
        bridge.getMethod("saveSnapshot", String::class.java).invoke(limpet, "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        // The snapshot lands as a .png in the public Snapshots directory, and single() requires
        // exactly one.
        val saved = Environment.getExternalStoragePublicDirectory("Snapshots").listFiles()!!.single { it.name.endsWith(".png") }
        // The saved file must hold the same bytes, so the data URI was decoded without
        // re-encoding.
        assertTrue(png.contentEquals(saved.readBytes()))
    }

    @Test
    fun theCameraShowsEveryButtonOfItsJson() {
        // Two landscape buttons, one taking a photo and one closing the camera, each with its
        // image, colour, frame and action.
        val buttons = "[{\"camera\":{\"landscape\":[" +
            "{\"image\":\"pic.png\",\"bgColor\":\"#FF0000\",\"x\":10,\"y\":10,\"width\":80,\"height\":40,\"action\":\"takePhoto\"}," +
            "{\"image\":\"pic.png\",\"bgColor\":\"#0000FF\",\"x\":100,\"y\":10,\"width\":80,\"height\":40,\"action\":\"closeCamera\"}]}}]"
        val path = File(SampleIssue.install(context), "images").path
        val intent = Intent(context, CameraActivity::class.java).putExtra("OBJECTJSON", buttons).putExtra("PATH", path)
        // Only create() runs, so later lifecycle callbacks such as onResume are not reached.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).create().get()
        val layout = camera.findViewById<ViewGroup>(R.id.cameraLayout)
        // Only CustomCameraButton children are counted, and other views in the layout are ignored.
        val shown = (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<CustomCameraButton>()
        assertEquals(2, shown.size)
        assertFalse(camera.isFinishing)
        touch(shown[1]) // closeCamera
        // A touch on the closeCamera button finishes the activity.
        assertTrue(camera.isFinishing)
    }
}
