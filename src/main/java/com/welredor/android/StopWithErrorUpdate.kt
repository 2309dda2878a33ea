/*
 * Metric update that copies the given metrics with sdkState set to Stopped holding the throwable;
 * all other fields keep their values.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState

internal class StopWithErrorUpdate(private val throwable: Throwable) : (SdkMetrics) -> SdkMetrics {
    override fun invoke(it: SdkMetrics) = it.copy(sdkState = SdkState.Stopped(throwable))
}
