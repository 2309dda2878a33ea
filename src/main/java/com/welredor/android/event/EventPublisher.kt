/*
 * Turns each emission of the unpublished-events query into POST batches, sent one at a time
 * through concatMapCompletable. A set of ids in flight, made per subscription, keeps an event
 * listed by several emissions from being sent twice. Ids leave the set only when a request fails
 * with something other than a 4xx, so a later emission can send them again. Success and a 4xx both
 * mark the batch published, and errors are swallowed so the stream keeps running.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.config.ConfigProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.toBody
import com.welredor.android.event.db.EventDao
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import retrofit2.HttpException

/**
 * Posts unpublished events in batches and marks them published (also when the API refuses them
 * with a 4xx, so they are not sent again).
 */
internal class EventPublisher(
    private val api: EventApi,
    private val eventDao: EventDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTracker,
    private val logger: Logger,
    private val configProvider: ConfigProvider
) {
    fun publishEvents(): Completable = Completable.defer {
        // Created inside defer so each subscription has its own set. Example: while batch [1,2,3]
        // is in flight, event 4 arrives and the query emits [1,2,3,4]; the map keeps only [4].
        val sending = HashSet<Long>()
        eventDao.unpublishedEvents()
            .map { events -> synchronized(sending) { events.filter { it.id !in sending } } }
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish events")
            .concatMapCompletable { pending ->
                val events = synchronized(sending) {
                    // Filtered again under the lock because a queued list may hold ids sent after
                    // it was emitted. The batch's ids are claimed here, before the request starts.
                    pending.filter { it.id !in sending }.also { batch -> sending.addAll(batch.map { it.id }) }
                }
                val ids = events.map { it.id }
                if (ids.isEmpty()) return@concatMapCompletable Completable.complete()
                api.publishEvents(events.map { it.toBody() })
                    .toSingleDefault(true)
                    .compose(networkErrorHandler.retryWhenConnected<Boolean>())
                    .ignoreElement()
                    .doOnComplete {
                        eventDao.setPublished(ids)
                        metricTracker.trackMetric(Metric.eventsPublished(ids.size))
                    }
                    .doOnError {
                        logger.e("Unable to publish ${ids.size} events", it)
                        // A 4xx marks the batch published so it is never retried. Any other error
                        // releases the ids, so a later emission of the query can send them again.
                        if (it is HttpException && it.code() in 400..499) eventDao.setPublished(ids) else synchronized(sending) { sending.removeAll(ids) }
                    }
                    .onErrorComplete()
            }
    }
}
