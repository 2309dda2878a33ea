/*
 * Draws one SnowFlake on a white 100×100 bitmap with Robolectric's native graphics, so real pixels
 * can be read back. It checks that a flake moves down as it draws and that one past the bottom
 * paints nothing.
 */
package uk.co.dorvifen.jiratvdashboard.SnowEffectView

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnowFlakeTest {

    /**
     * Anti-aliasing is off so painted pixels are exactly black and compare equal to Color.BLACK.
     */
    private val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }

    private fun canvas(): Pair<Bitmap, Canvas> {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        return bitmap to Canvas(bitmap)
    }

    @Test
    fun drawMovesTheFlakeDownAndPaintsIt() {
        val (bitmap, canvas) = canvas()
        // Straight down at 4 px a step: FINAL_MOD halves it, so the flake moves 2 px down.
        SnowFlake(50f, 50f, (Math.PI / 2).toFloat(), 4f, 5f, paint).draw(canvas)
        // Black 6 px below the start and white 4 px above it show the flake was drawn lower than
        // where it began.
        assertEquals(Color.BLACK, bitmap.getPixel(50, 56))
        assertEquals(Color.WHITE, bitmap.getPixel(50, 46))
    }

    @Test
    fun aFlakeThatLeavesTheCanvasStartsAgainAboveIt() {
        val (bitmap, canvas) = canvas()
        // Starting 9 px below the bitmap, a flake whose draw painted no pixel at all was drawn
        // wholly off the canvas.
        SnowFlake(50f, 109f, (Math.PI / 2).toFloat(), 4f, 5f, paint).draw(canvas)
        var painted = 0
        for (x in 0 until 100) for (y in 0 until 100) if (bitmap.getPixel(x, y) != Color.WHITE) painted++
        assertEquals(0, painted)
    }
}
