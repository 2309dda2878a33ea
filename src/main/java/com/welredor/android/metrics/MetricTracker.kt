package com.welredor.android.metrics

import io.reactivex.Completable

internal interface MetricTracker {
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T

    /**
     * Runs while the SDK runs: marks it running and records the size of the engine's state.
     */
    fun track(): Completable

    fun trackTime(block: () -> Unit, toMetric: (Long) -> Metric)

    fun trackMemory()

    fun trackMetric(metric: Metric)
}
