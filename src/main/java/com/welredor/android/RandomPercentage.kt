/*
 * Returns a random integer from 1 to 100 inclusive by shifting nextInt(100)'s range of 0 to 99.
 */
package com.welredor.android

import kotlin.random.Random

internal object RandomPercentage : () -> Int {

    override fun invoke(): Int = Random.nextInt(100) + 1
}
