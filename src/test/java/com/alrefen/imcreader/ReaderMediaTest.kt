/*
 * Plays the reader's video and audio objects under Robolectric's MediaPlayer shadow and checks
 * playback state after taps and after the activity closes. Before each test, both sample media
 * files get a registered duration, and a listener collects every MediaPlayer created, so a test
 * can require exactly one player or look at the newest. Taps go to the window's decor view at a
 * view's centre, so whatever lies on top at that point receives them. A test supplies the video's
 * surface itself through the TextureView's listener. Tests that destroy the activity clear the
 * controller so teardown skips it.
 */
package com.alrefen.imcreader

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import com.alrefen.imcreader.renderer.RendererActivity
import com.alrefen.imcreader.renderer.objects.CrossWalkObject
import com.alrefen.imcreader.renderer.objects.FullscreenVideoView
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject
import com.alrefen.imcreader.renderer.objects.VideoObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.concurrent.thread

/** The reader's video and audio objects on page 2 of the sample issue, tapped as a finger taps the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderMediaTest {

    private val context = RuntimeEnvironment.getApplication() as Context
    private var controller: ActivityController<RendererActivity>? = null
    private lateinit var activity: RendererActivity
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun media() {
        for ((path, length) in listOf("media/clip.mp4" to 5000, "media/track.wav" to 3000)) {
            val uri = Uri.parse("file://" + File(context.filesDir, "issues/sample-issue-1/$path").path)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(length, 0))
        }
        // Players are recorded in creation order, so players.last() is the newest one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(edit: (File) -> Unit = {}) {
        controller = SampleIssue.open(context, 1, edit)
        activity = controller!!.get()
    }

    private fun <T : View> obj(id: Int): T = activity.findViewById<T>(id)!!

    // A finger's tap on the middle of the view, sent to the window where the screen sends it
    private fun tap(view: View) {
        // Window coordinates of the view's top-left corner; half the width and half the height are
        // added to reach its centre.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        SampleIssue.idle(100)
    }

    /**
     * Keeps only TextureView children, so a test can tell whether the video built a second surface
     * view.
     */
    private fun textures(video: VideoObject) = (0 until video.childCount).map { video.getChildAt(it) }.filterIsInstance<TextureView>()

    // The device gives the tapped video's TextureView its surface
    private fun surface(video: VideoObject): TextureView {
        // single() fails if the tapped video has no TextureView or more than one.
        val texture = textures(video).single()
        // Reports a 100 × 60 surface as available, a step the emulated device does not take on its
        // own.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 60)
        SampleIssue.idle(100)
        return texture
    }

    @Test
    fun anInlineVideosControllerLiesOverItAndItsButtonsWork() {
        open()
        val video = obj<VideoObject>(41)
        tap(video)
        // The second tap lands on the texture, not on the video behind it.
        tap(surface(video)) // shows the controller
        assertTrue(players.single().isPlaying)
        // The play button toggles, so pressing it while the clip plays pauses the one player.
        tap(video.findViewById(R.id.media_controller_play))
        assertFalse(players.single().isPlaying)
    }

    @Test
    fun aFullScreenVideoOpensOnePlayerForEachTap() {
        open()
        // Two taps on 42 must start exactly two full-screen video activities, since the drained
        // list is compared whole.
        repeat(2) { tap(obj(42)) }
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(List(2) { FullscreenVideoView::class.java.name }, started)
    }

    @Test
    fun aLoopingVideoWithoutControlsPausesAndPlaysOnTheSameViewAtEachTap() {
        open { dir -> // video 41 made a looping one without controls
            val file = File(dir, "objects/page2.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("0").put("showControls", 0).put("loop", 1)
            file.writeText(json.toString())
        }
        val video = obj<VideoObject>(41)
        tap(video)
        val texture = surface(video)
        // With no controller, a tap on the playing video pauses it and hides its texture.
        tap(video)
        assertEquals(View.INVISIBLE, texture.visibility)
        tap(video)
        // The resumed video reuses the same TextureView and adds no other.
        assertEquals(listOf(texture), textures(video))
        assertEquals(View.VISIBLE, texture.visibility)
        assertTrue(players.single().isPlaying)
    }

    @Test
    fun theOverlayAudioPlayersButtonsTakeTapsAndThePageStillDoes() {
        open()
        tap(obj(43))
        // The overlay player is a fragment found by its tag, and its view holds the buttons.
        val player = activity.fragmentManager.findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT).view!!
        tap(player.findViewById(R.id.media_controller_play))
        // The overlay track was playing, so its play button pauses it; single() also checks that
        // no second player was made.
        assertFalse(players.single().isPlaying)
        tap(obj(44)) // the looping inline audio, below the player
        // A tap on the area below the player still reaches the page, and the inline audio's player
        // is the newest one created.
        assertTrue(players.last().isPlaying)
    }

    @Test
    fun anInlineAudioThatDoesNotLoopPlaysOnATap() {
        open { dir -> // audio 44 made one that plays once
            val file = File(dir, "objects/page2.json")
            val json = JSONObject(file.readText())
            json.getJSONObject("objects").getJSONObject("3").put("loop", 0)
            file.writeText(json.toString())
        }
        tap(obj(44))
        assertTrue(players.single().isPlaying)
    }

    @Test
    fun closingTheReaderStopsItsLoopingInlineAudio() {
        open()
        tap(obj(44))
        assertTrue(players.single().isPlaying)
        // Runs the activity through its closing callbacks, then clears controller so teardown does
        // not destroy it a second time.
        controller!!.pause().stop().destroy()
        controller = null
        // END is the shadow's state after release(), so the looping audio was released, not merely
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun theGamesSoundIsFoundBesideItsPage() {
        // The path is left unresolved, the game folder followed by ../media, so the registration
        // matches only if the bridge joins the sound name onto the game folder without normalising
        // it.
        val sound = "file://" + File(context.filesDir, "issues/sample-issue-1/game").path + "/../media/track.wav"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo(3000, 0))
        open()
        SampleIssue.idleUntil { obj<CrossWalkObject>(54).childCount > 0 }
        val limpet = shadowOf(obj<CrossWalkObject>(54).getChildAt(0) as WebView).getJavascriptInterface("Limpet")
        // playSound is called by reflection on a plain thread, as a bridge call arrives; join
        // makes it finish before the looper runs.
        thread { limpet.javaClass.getMethod("playSound", String::class.java).invoke(limpet, "../media/track.wav") }.join()
        SampleIssue.idle(100)
        assertTrue(players.last().isPlaying)
    }

    @Test
    fun closingTheReaderReleasesAnInlineVideosPlayer() {
        open()
        val video = obj<VideoObject>(41)
        tap(video)
        surface(video)
        assertTrue(players.single().isPlaying)
        controller!!.pause().stop().destroy()
        controller = null
        // The same END check, for the video's player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }
}
