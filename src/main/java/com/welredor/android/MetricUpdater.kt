/*
 * Changes SDK metrics through a function applied to their current value.
 */
package com.welredor.android

import com.welredor.android.metrics.SdkMetrics

interface MetricUpdater {
    fun updateMetrics(func: (SdkMetrics) -> SdkMetrics?)
}
