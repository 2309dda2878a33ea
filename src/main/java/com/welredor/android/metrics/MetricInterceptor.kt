package com.welredor.android.metrics

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records the time of each request the SDK makes, except those that publish metrics.
 */
internal class MetricInterceptor(private val metricTracker: MetricTracker) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val start = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        if (chain.request().url().encodedPath().endsWith("/metrics").not()) {
            metricTracker.trackMetric(Metric.requestTime(System.currentTimeMillis() - start))
        }
        return response
    }
}
