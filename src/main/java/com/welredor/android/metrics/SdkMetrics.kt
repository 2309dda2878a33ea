package com.welredor.android.metrics

/**
 * The SDK's state and the latest duration (ms) of each public API call.
 */
data class SdkMetrics(val sdkState: SdkState, val latencyInMs: Map<ApiFunction, Long>) {
    companion object {
        @JvmStatic
        fun initial() = SdkMetrics(SdkState.Initialising, emptyMap())
    }
}

sealed class SdkState {
    object Initialising : SdkState()
    object Running : SdkState()
    data class Stopped(val throwable: Throwable?) : SdkState()
}
