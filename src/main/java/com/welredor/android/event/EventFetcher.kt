/*
 * Gets a user's event history and hands it to the engine. fetch() calls the API only when
 * connected, records the fetch time, and falls back to an empty list on failure. The two public
 * fetch methods wrap its result in UserEvents. notHeld() removes events the local database already
 * has. monitor() ties these together on each change of user: it gathers the new user's events with
 * third-party data, lookalike data and configuration. Then, on the engine's scheduler, it resets
 * segment processing, restarts the engine, and stores the events and the newest event time.
 */
package com.welredor.android.event

import arrow.core.Tuple4
import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EngineStateTracker
import com.welredor.android.engine.model.Event
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.toEntity
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import java.util.Date

/**
 * Loads a user's event history from the API for the engine: all of it for a user new to this
 * device, and the events after the newest one fetched before for a known user (events this device
 * already holds are left out). monitor() restarts the engine with the history of a new user.
 */
internal class EventFetcher(
    private val sessionIdProvider: SessionIdProvider,
    private val eventDao: EventDao,
    private val api: EventApi,
    private val adapterEventQuality: RepositoryAdapter<Pair<String, Long>>,
    private val latestEventTimeRepository: LatestEventTimeRepository,
    private val configProvider: ConfigProvider,
    private val lookalikeDataProvider: LookalikeDataProvider,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    private val segmentEventProcessor: SegmentEventProcessor,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val millisecondsNowProvider: () -> Long
) {

    /**
     * For a new user every fetched event is in cached, and persistCachedEvents is true. For a
     * known user, cached comes from the database, unprocessed holds the newly fetched events not
     * held locally, and persistCachedEvents is false. latestFetchedEventTime is null when no event
     * was fetched.
     */
    class UserEvents(
        val cached: List<EventEntity>,
        val unprocessed: List<EventEntity>,
        val persistCachedEvents: Boolean,
        val latestFetchedEventTime: Date?
    )

    /**
     * Offline, or when the request fails, the history is empty. The time of the last fetch is kept
     * per user (key "lastEventFetch").
     */
    private fun fetch(userId: String, since: Date?): Single<List<EventEntity>> =
        networkConnectivityProvider.observable.firstOrError().flatMap { status ->
            if (status == NetworkConnectivityProvider.Status.NOT_CONNECTED) {
                // Only the first connectivity status is consulted. When it is NOT_CONNECTED, the
                // call succeeds at once with no events and makes no request.
                Single.just(emptyList())
            } else {
                // since goes as DateAdapter text, or as null when there is no earlier time. A
                // failed request is reported to errorReporter and turned into an empty list.
                api.userEvents(userId, since?.let { DateAdapter.toDateString(it) })
                    .compose(networkErrorHandler.retryWhenConnected())
                    .map { events ->
                        adapterEventQuality.store(KEY_LAST_FETCH, userId to millisecondsNowProvider())
                        // The fetch time is stored only on success, under one key holding a single
                        // user. Fetching u1 and then u2 leaves only the pair ("u2", time).
                        events.map { it.toEntity() }
                    }
                    .doOnSuccess { logger.d("Fetched ${it.size} events of user $userId") }
                    .doOnError { errorReporter.report("Unable to fetch the events of user $userId", it) }
                    .onErrorReturnItem(emptyList())
            }
        }

    /**
     * The newest time in the fetched list becomes latestFetchedEventTime, and an empty fetch gives
     * null.
     */
    fun fetchEventsForNewUser(userId: String, force: Boolean): Single<UserEvents> =
        fetch(userId, null).map { UserEvents(it, emptyList(), true, it.maxOfOrNull { event -> event.time }) }

    /**
     * Loads the user's processed events from the database first, then fetches only events after
     * the stored latest time.
     */
    fun fetchEventsForExistingUser(userId: String, force: Boolean): Single<UserEvents> =
        eventDao.processedEventsForUser(userId).flatMap { cached ->
            fetch(userId, latestEventTimeRepository.latestEventTime(userId)).map { all ->
                val fetched = notHeld(userId, all)
                // The time comes from the filtered list, so if every fetched event was already
                // held it is null.
                UserEvents(cached, fetched, false, fetched.maxOfOrNull { it.time })
            }
        }

    /** The events, by name and time, that this device does not hold yet for the user. */
    internal fun notHeld(userId: String, events: List<EventEntity>): List<EventEntity> {
        // Events match on name and time only, so a fetched event that shares both with a held one
        // is dropped even if its properties differ. With held {(open,t1)}, fetched
        // [(open,t1),(buy,t2)] keeps only (buy,t2).
        val held = eventDao.eventsForUser(userId).map { it.name to it.time }.toSet()
        return events.filter { (it.name to it.time) !in held }
    }

    /**
     * When the user changes, the engine goes on with the new user's history and no query states.
     */
    fun monitor(tracker: EngineStateTracker, scheduler: EngineScheduler): Completable =
        sessionIdProvider.sessionIdObservable()
            .distinctUntilChanged { a, b -> a.userId == b.userId }
            .skip(1)
            .switchMapSingle { session ->
                Singles.zip(
                    fetchEventsForNewUser(session.userId, true),
                    thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                    lookalikeDataProvider.lookalikeData().firstOrError(),
                    configProvider.configuration.firstOrError()
                ) { userEvents, thirdParty, lookalike, config -> Tuple4(session to userEvents, thirdParty, lookalike, config) }
            }
            .observeOn(scheduler.engineScheduler())
            .doOnNext { (sessionAndEvents, thirdParty, lookalike, config) ->
                val (session, userEvents) = sessionAndEvents
                // Runs only when the user changes after the first one seen: skip(1) drops the
                // initial session, and switchMapSingle drops any unfinished gathering for an
                // earlier user. Segment processing restarts with no prior state and replays the
                // history, so segments reflect it before the engine starts.
                segmentEventProcessor.initialiseWithUser(session.userId, emptyMap())
                segmentEventProcessor.processEvents(session.userId, userEvents.cached.asSequence())
                // blockingFirst() waits on the engine thread for the current segment state, whose
                // second value is what the engine receives as segments.
                val segments = segmentEventProcessor.segmentStateObservable().blockingFirst().second
                // The time updateUser takes is recorded as the initialisation metric.
                metricTracker.trackTime({
                    tracker.updateUser(
                        session.userId,
                        session.sessionId,
                        userEvents.cached.map {
                            // An event with no stored session id takes the new session's id.
                            Event(it.name, it.properties, session.userId, DateAdapter.toDateString(it.time), it.sessionId ?: session.sessionId)
                        },
                        thirdParty,
                        segments,
                        lookalike,
                        config.eventsCacheSizeLimit
                    )
                }, { Metric.initialisationTime(it) })
                // Only rows the database does not yet hold are inserted, using the configured
                // cache size limit, so for a new user the fetched history is stored locally.
                eventDao.insertEvents(config.eventsCacheSizeLimit, *notHeld(session.userId, userEvents.cached).toTypedArray())
                // The newest fetched time is recorded so that a later fetchEventsForExistingUser
                // asks only for newer events.
                latestEventTimeRepository.setLatestEventTime(session.userId, userEvents.latestFetchedEventTime)
            }
            .ignoreElements()

    companion object {
        private const val KEY_LAST_FETCH = "lastEventFetch"
    }
}
