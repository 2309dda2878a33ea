/*
 * Runs two streams merged into one Completable for as long as it is subscribed. The first watches
 * session changes after the first one and passes each new user and session id to the state
 * tracker. The second waits for the first visit id, then takes each list of unprocessed rows and
 * drops rows it has already fed. It gives the rest to the engine on its scheduler and marks them
 * processed with that visit id.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.EngineEventTracker
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EngineStateTracker
import com.welredor.android.engine.model.Event
import com.welredor.android.event.db.EventDao
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import io.reactivex.Completable

/**
 * Feeds tracked events to the engine (on its scheduler) and marks them processed with this run's
 * visit id; tells the engine of each new session.
 */
internal class EventProcessor(
    private val sessionIdProvider: SessionIdProvider,
    private val visitIdProvider: VisitIdProvider,
    private val metricTracker: MetricTracker,
    private val eventDao: EventDao,
    private val logger: Logger
) {
    fun process(
        eventTracker: EngineEventTracker,
        scheduler: EngineScheduler,
        stateTracker: EngineStateTracker
    ): Completable = Completable.mergeArray(
        sessionIdProvider.sessionIdObservable()
            .distinctUntilChanged()
            .skip(1)
            .observeOn(scheduler.engineScheduler())
            .doOnNext { stateTracker.updateSession(it.userId, it.sessionId) }
            .ignoreElements(),
        visitIdProvider.visitIdObservable().firstOrError().flatMapCompletable { visitId ->
            // A row can come again in a later list before it is marked processed: each goes once.
            val fed = HashSet<Long>()
            // The fed set is local to this subscription, so a new subscription can feed rows that
            // remained unprocessed.
            eventDao.unprocessedEvents()
                .observeOn(scheduler.engineScheduler())
                .map { events -> events.filter { fed.add(it.id) } }
                .filter { it.isNotEmpty() }
                .doOnNext { events ->
                    try {
                        // A failure in the engine is only logged. The batch is still marked
                        // processed below, so it leaves the unprocessed rows either way.
                        metricTracker.trackTime({
                            eventTracker.processEvents(events.map {
                                // A missing user id or session id reaches the engine as an empty
                                // string.
                                Event(it.name, it.properties, it.userId ?: "", DateAdapter.toDateString(it.time), it.sessionId ?: "")
                            })
                        }, { Metric.processEventsTime(it) })
                    } catch (e: Exception) {
                        logger.e("Unable to process ${events.size} events", e)
                    }
                    // Runs on the engine thread after the engine call, with the visit id taken
                    // once when processing started.
                    eventDao.setProcessed(events.map { it.id }, visitId)
                }
                .ignoreElements()
        }
    )
}
