/*
 * Turns each emission of the unpublished-metrics query into POST requests, sent one at a time. Ids
 * in flight are tracked so a metric listed by several emissions is sent once. Metrics are deleted
 * after success or a 4xx. Any other error frees their ids for a later emission, and no error ends
 * the stream.
 */
package com.welredor.android.metrics

import com.welredor.android.common.Logger
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.metrics.api.model.MetricBody
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import retrofit2.HttpException

/**
 * Posts recorded metrics in batches and deletes them once the API has them (or refused them).
 */
internal class MetricPublisher(
    private val api: MetricApi,
    private val metricDao: MetricDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val addCreatedAtParam: Boolean
) {
    fun publish(): Completable = Completable.defer {
        // Made per subscription through defer. Ids stay here after success or a 4xx, when their
        // rows are deleted.
        val sending = HashSet<Long>()
        metricDao.unpublishedMetrics()
            .map { metrics -> synchronized(sending) { metrics.filter { it.id !in sending } } }
            .filter { it.isNotEmpty() }
            .concatMapCompletable { pending ->
                val metrics = synchronized(sending) {
                    // Checked again under the lock, since a queued list may name metrics sent
                    // after it was emitted.
                    pending.filter { it.id !in sending }.also { batch -> sending.addAll(batch.map { it.id }) }
                }
                val ids = metrics.map { it.id }
                if (ids.isEmpty()) return@concatMapCompletable Completable.complete()
                api.publishMetrics(metrics.map {
                    // The metric's time goes along as a date string only when addCreatedAtParam is
                    // set; otherwise that field is null.
                    MetricBody(it.name, it.value, it.userId, it.domain, if (addCreatedAtParam) DateAdapter.toDateString(it.time) else null)
                })
                    .toSingleDefault(true)
                    .compose(networkErrorHandler.retryWhenConnected<Boolean>())
                    .ignoreElement()
                    .doOnComplete { metricDao.deleteMetrics(ids) }
                    .doOnError {
                        logger.e("Unable to publish ${ids.size} metrics", it)
                        if (it is HttpException && it.code() in 400..499) metricDao.deleteMetrics(ids) else synchronized(sending) { sending.removeAll(ids) }
                    }
                    .onErrorComplete()
            }
    }
}
