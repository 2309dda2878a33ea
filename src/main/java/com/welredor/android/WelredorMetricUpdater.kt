/*
 * Applies an update function to the current SDK metrics; a null result leaves them unchanged.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics

class WelredorMetricUpdater(private val welredor: Welredor) : MetricUpdater {
    override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics?) {
        func(welredor.currentMetrics)?.let {
            welredor.currentMetrics = it
        }
    }
}
