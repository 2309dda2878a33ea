package com.welredor.android.network

import io.reactivex.SingleTransformer

internal interface NetworkErrorHandler {
    /**
     * Retries a request that failed for a network or server reason, with a growing delay, once
     * the device is connected.
     */
    fun <T> retryWhenConnected(): SingleTransformer<T, T>
}
