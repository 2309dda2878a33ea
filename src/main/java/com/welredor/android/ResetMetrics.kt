/*
 * Returns a copy of the metrics with sdkState set to Stopped(null), leaving other fields
 * unchanged.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal object ResetMetrics : (SdkMetrics) -> SdkMetrics {

    override fun invoke(metrics: SdkMetrics): SdkMetrics = metrics.copy(sdkState = SdkState.Stopped(null))
}
