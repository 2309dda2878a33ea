/*
 * Draws a square ring progress indicator: a translucent grey full circle with a brand-colour arc
 * on top that sweeps clockwise from the top by progress/max of 360 degrees. onMeasure sets the
 * rect that onDraw paints into, so drawing relies on measurement having run first.
 * setProgressWithAnimation drives progress through an ObjectAnimator whose property object calls
 * setProgress, and setProgress invalidates so that each frame redraws.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.DecelerateInterpolator
import uk.co.dorvifen.fabricmobile.devapp.R
import kotlin.math.roundToInt

class CircularProgressBar(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private var barWidthInPixels = 20f
    /**
     * Stroke width scaled by display density; for example, 20 on a density-2 screen gives 40
     * pixels, and with no context it falls back to density 1.
     */
    private val sWidth: Float
    /**
     * Starts at 1 of a max of 10, so a tenth of the ring shows before any value is set.
     */
    private var progress = 1f
    private val backgroundColour = Color.parseColor("#C9C9C9")
    /**
     * drawArc counts degrees clockwise from three o'clock, so -90 starts the arc at twelve
     * o'clock.
     */
    private val startAngle = -90
    private var rectF = RectF()
    private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var max = 10f

    init {
        val metrics = context?.resources?.displayMetrics
        val densityScale = metrics?.density ?: 1f
        sWidth = barWidthInPixels * densityScale

        // Keeps the grey's RGB and scales its alpha by 0.7: fully opaque 255 gives 178.5, which
        // rounds to 179.
        backgroundPaint.color = Color.argb(
                (0.7 * Color.alpha(backgroundColour)).roundToInt(),
                Color.red(backgroundColour),
                Color.green(backgroundColour),
                Color.blue(backgroundColour)
        )
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.strokeWidth = sWidth

        foregroundPaint.color = resources.getColor(R.color.primaryBrandColor)
        foregroundPaint.style = Paint.Style.STROKE
        foregroundPaint.strokeWidth = sWidth
    }

    /**
     * Sets the progress and redraws; the ObjectAnimator calls it through a "progress" property.
     */
    private fun setProgress(p: Float) {
        progress = p
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawOval(rectF, backgroundPaint)
        // For example, progress 5 of max 10 gives a 180-degree sweep, which is half the ring.
        val angle = (360 * (progress / max))
        canvas?.drawArc(rectF, startAngle.toFloat(), angle, false, foregroundPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height: Int = View.getDefaultSize(this.suggestedMinimumHeight, heightMeasureSpec);
        val width: Int = View.getDefaultSize(this.suggestedMinimumWidth, widthMeasureSpec);
        val min = Math.min(width, height)
        setMeasuredDimension(min, min)

        // Insets the rect by half the stroke so the stroke stays inside the view: a size of 200
        // with sWidth 40 gives a rect from 20 to 180.
        rectF.set(
            0 + sWidth / 2,
            0 + sWidth / 2,
            min.toFloat() - sWidth / 2,
            min.toFloat() - sWidth / 2
        )
    }

    fun setProgressWithAnimation(progress: Float) {
        val objectAnimator = ObjectAnimator.ofFloat(
            this,
            object : Property<CircularProgressBar, Float>(Float::class.java, "progress") {
                override fun get(view: CircularProgressBar): Float = view.progress
                override fun set(view: CircularProgressBar, value: Float) = view.setProgress(value)
            },
            this.progress,
            progress
        )
        // Animates from the current progress to the target over 200 ms, slowing toward the end.
        objectAnimator.duration = 200
        objectAnimator.interpolator = DecelerateInterpolator()
        objectAnimator.start()
    }

    /**
     * Jumps straight to the value and redraws once.
     */
    fun setProgressWithoutAnimation(progress: Float) {
        setProgress(progress)
    }
}
