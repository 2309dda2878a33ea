package com.welredor.android.internal

/**
 * A callback receiving a value from the SDK.
 */
fun interface Method<T> {
    fun invoke(value: T)
}
