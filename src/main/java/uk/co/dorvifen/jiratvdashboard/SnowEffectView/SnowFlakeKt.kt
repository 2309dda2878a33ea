/*
 * Adds two Random helpers for uniform floats, which SnowFlake uses for positions and angle jitter.
 */
@file:JvmName("SnowFlakeKt")

package uk.co.dorvifen.jiratvdashboard.SnowEffectView

import java.util.Random

/**
 * The bounds may come in either order; the result lies in [lowest, highest).
 */
fun Random.floatBetween(lower: Float, upper: Float): Float {
    val lowest = lower.coerceAtMost(upper)
    val highest = lower.coerceAtLeast(upper)
    return this.nextFloat() * (highest - lowest) + lowest
}

fun Random.nextFloat(upper: Float): Float {
    return this.nextFloat() * upper
}
