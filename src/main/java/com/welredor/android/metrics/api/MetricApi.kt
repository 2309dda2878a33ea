/*
 * Retrofit endpoint that posts a batch of metrics as one request body; the Completable completes
 * or errors.
 */
package com.welredor.android.metrics.api

import com.welredor.android.metrics.api.model.MetricBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

internal interface MetricApi {
    @POST("metrics")
    fun publishMetrics(@Body metrics: List<MetricBody>): Completable
}
