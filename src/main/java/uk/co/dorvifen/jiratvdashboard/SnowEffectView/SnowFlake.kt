/*
 * Models one falling snowflake that is drawn as a filled circle with a shared Paint. Every draw
 * call first advances the flake along its angle, slightly jitters that angle, and then paints it.
 * A flake that leaves the padded canvas bounds is moved back above the top edge with a new x
 * position and angle. create builds a flake at a random place with a random speed and size.
 */
package uk.co.dorvifen.jiratvdashboard.SnowEffectView

import android.graphics.Canvas
import android.graphics.Paint

import java.util.Random

class SnowFlake(
    private var posX: Float,
    private var posY: Float,
    private var angle: Float,
    private var increment: Float,
    private var flakeSize: Float,
    private var paint: Paint) {

    private val rand = Random()

    companion object {

        // Lets flakes drift up to 100 px past the left and right edges before they reset.
        const val CANVAS_MARGIN = 100
        private val HALF_PI = Math.PI / 2

        private val INCREMENT_LOWER = 2f
        private val INCREMENT_UPPER = 4f
        private val ANGLE_RANGE = 0.1f
        private val HALF_ANGLE_RANGE = ANGLE_RANGE / 2
        private val ANGLE_DIVISOR = 1000f
        private val ANGLE_SEED = ANGLE_DIVISOR / 40
        const val FINAL_MOD = 0.5f
        private val FLAKE_SIZE_LOWER = 2f
        private val FLAKE_SIZE_UPPER = 7f

        // Produces x in [0,width), y in [0,height), increment in [2,4) and size in [2,7); width
        // and height must be positive, or nextInt throws.
        fun create(width: Int, height: Int, paint: Paint): SnowFlake {
            val rand = Random()
            return SnowFlake(rand.nextInt(width).toFloat(),
                rand.nextInt(height).toFloat(),
                newAngle(rand),
                (rand.nextFloat() * (INCREMENT_UPPER - INCREMENT_LOWER)) + INCREMENT_LOWER,
                (rand.nextFloat() * (FLAKE_SIZE_UPPER - FLAKE_SIZE_LOWER)) + FLAKE_SIZE_LOWER,
                paint)

        }

        // ANGLE_SEED is 25, so each step changes the angle by less than ±25/1000 = ±0.025 rad.
        fun modifyAngle(original: Float, rand: Random): Float {
            return original + (rand.floatBetween(-ANGLE_SEED, ANGLE_SEED) / ANGLE_DIVISOR)
        }

        // The fraction in [0,1) is scaled by 0.1 and offset by π/2−0.05, which gives [π/2−0.05,
        // π/2+0.05), close to straight down on a canvas whose y axis points down.
        fun newAngle(rand: Random): Float {
            return ((rand.nextFloat(ANGLE_SEED) / ANGLE_SEED) * ANGLE_RANGE +
                    HALF_PI - HALF_ANGLE_RANGE).toFloat()
        }
    }

    private fun isInside(width: Int, height: Int): Boolean {
        return posX >= -CANVAS_MARGIN - flakeSize && posX + flakeSize <= width + CANVAS_MARGIN &&
                posY >= -flakeSize && posY < height + flakeSize * 2
    }

    private fun move(width: Int, height: Int) {
        // For example, with increment 3 and angle π/2, dX is about 0 and dY is 3, and FINAL_MOD
        // halves dY to 1.5.
        var dX = increment * Math.cos(angle.toDouble())
        var dY = increment * Math.sin(angle.toDouble())

        // Apply modifier to ease movement out of corners.
        dX *= FINAL_MOD
        dY *= FINAL_MOD

        val angleMod = modifyAngle(angle, rand)

        posX = (posX + dX).toFloat()
        posY = (posY + dY.coerceAtLeast(0.2)).toFloat() // Never move backwards.
        angle = angleMod

        if (!isInside(width, height)) {
            reset(width)
        }
    }

    /**
     * Only the position and angle are renewed; size and increment stay the same for the life of
     * the flake.
     */
    private fun reset(width: Int) {
        posX = rand.nextFloat(width.toFloat())
        posY = -flakeSize - 1
        angle = newAngle(rand)
    }

    fun draw(canvas: Canvas) {
        move(canvas.width, canvas.height)

        canvas.drawCircle(posX, posY, flakeSize, paint)
    }
}
