/*
 * trackMetric writes every metric. On the io scheduler it reads the first user id and
 * configuration, and inserts a row only when the user's sample percentage is within
 * metricsSamplePercentage. The other methods time a block, measure heap use or count query states
 * and stored events, then pass a Metric to it. trackApiCall also writes each call's latency to
 * metricUpdater, whether the user is sampled or not.
 */
package com.welredor.android.metrics

import com.welredor.android.MetricUpdater
import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricEntity
import io.reactivex.Completable
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers

/**
 * Records metrics for a sample of users: a user draws a percentage once (kept with the user id)
 * and is in the sample while it is within the configuration's metricsSamplePercentage. API call
 * latencies always go to the SDK's current metrics.
 */
internal class MetricTrackerImpl(
    private val queryStates: io.reactivex.Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    private val userIdProvider: UserIdProvider,
    private val samplePercentageAdapter: RepositoryAdapter<Pair<String, Int>>,
    private val eventDao: EventDao,
    private val metricDao: MetricDao,
    private val clientContextProvider: ClientContextProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val metricUpdater: MetricUpdater,
    private val percentage: () -> Int,
    private val now: () -> java.util.Date
) : MetricTracker {

    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T {
        val start = System.currentTimeMillis()
        try {
            return func()
        } finally {
            val latency = System.currentTimeMillis() - start
            metricUpdater.updateMetrics { it.copy(latencyInMs = it.latencyInMs + (name to latency)) }
            trackMetric(Metric.apiCall(name))
        }
    }

    /**
     * The Running state is set before query states are observed. Each emitted map records its size
     * and the row count of the events table, on io because countEvents is a blocking query.
     */
    override fun track(): Completable = Completable.fromAction {
        metricUpdater.updateMetrics { it.copy(sdkState = SdkState.Running) }
    }.andThen(
        queryStates.observeOn(Schedulers.io()).doOnNext {
            trackMetric(Metric("query_states", it.size.toDouble()))
            trackMetric(Metric("events_stored", eventDao.countEvents().toDouble()))
        }.ignoreElements()
    )

    /**
     * If the block throws, no metric is recorded. Example: a block taking 120 ms with
     * Metric::processEventsTime gives process_events_time_ms = 120.
     */
    override fun trackTime(block: () -> Unit, toMetric: (Long) -> Metric) {
        val start = System.currentTimeMillis()
        block()
        trackMetric(toMetric(System.currentTimeMillis() - start))
    }

    override fun trackMemory() {
        val runtime = Runtime.getRuntime()
        // Used heap: the memory the runtime has taken, minus what is still free in it.
        trackMetric(Metric.memoryInBytes(runtime.totalMemory() - runtime.freeMemory()))
    }

    /**
     * The call returns before the row is written, and failures are only logged. Example: a user
     * who drew 37 is recorded while metricsSamplePercentage is 50, but not when it is 30.
     */
    override fun trackMetric(metric: Metric) {
        Singles.zip(userIdProvider.userIdObservable().firstOrError(), configProvider.configuration.firstOrError())
            .subscribeOn(Schedulers.io())
            .subscribe({ (userId, config) ->
                if (samplePercentage(userId) <= config.metricsSamplePercentage) {
                    metricDao.insertMetric(
                        MetricEntity(name = metric.name, value = metric.value, time = now(), userId = userId, domain = clientContextProvider.domain())
                    )
                }
            }, { logger.e("Unable to record metric ${metric.name}", it) })
    }

    /**
     * Synchronized so concurrent metrics for a new user draw only one percentage. The stored pair
     * is keyed by user id, so another user draws again and overwrites it.
     */
    @Synchronized
    private fun samplePercentage(userId: String): Int =
        samplePercentageAdapter.get(KEY_SAMPLE)?.takeIf { it.first == userId }?.second
            ?: percentage().also { samplePercentageAdapter.store(KEY_SAMPLE, userId to it) }

    companion object {
        private const val KEY_SAMPLE = "metricSample"
    }
}
