/*
 * Builds a script engine, loads it with everything it needs, and keeps it fed while its inputs
 * change. run() first waits up to five seconds for identity aliases to be stored. It then creates
 * the engine and loads it with the script, the stored query states, the events, and the
 * third-party, lookalike and segment data. Query states are kept under one repository key as a
 * pair of user id and state map. getEventsAndQueryStatesForUser reads that entry at start-up,
 * serializeQueryStates overwrites it on each emission, and handleQueryStatesChange republishes
 * each emission through the shared subject. Engine calls are moved onto the engine's own
 * scheduler, and storage and metrics work runs on the io scheduler.
 */
package com.welredor.android.engine

import arrow.core.None
import arrow.core.Some
import arrow.core.Tuple4
import arrow.core.Tuple9
import arrow.core.toOption
import com.welredor.android.common.Logger
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepository
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.AliasProvider
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessor
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * The instance itself is handed to EngineStateRunMapper, ScriptChangesLoader and
 * ScriptChangesHandler, which can reach its internal members. queryStatesSubject is written only
 * by handleQueryStatesChange and read through queryStatesObservable.
 */
internal class EngineStateManager(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    internal val sessionIdProvider: SessionIdProvider,
    private val scriptProvider: ScriptProvider,
    internal val configProvider: ConfigProvider,
    internal val eventFetcher: EventFetcher,
    internal val eventProcessor: EventProcessor,
    internal val segmentEventProcessor: SegmentEventProcessor,
    internal val lookalikeProvider: LookalikeDataProvider,
    internal val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    internal val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    internal val eventDao: EventDao,
    private val aliasDao: AliasDao,
    private val aliasProviders: List<AliasProvider>,
    private val defaultAliasProvider: DefaultAliasProvider,
    internal val repository: RepositoryAdapter<Pair<String, Map<String, QueryState>>>,
    private val latestFetchedEventTimeRepository: LatestEventTimeRepository,
    internal val networkConnectivityProvider: NetworkConnectivityProvider,
    internal val metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker?
) : QueryStateProvider {

    /**
     * hide() exposes the subject as a plain Observable, so callers cannot push values into it.
     * Because it is a BehaviorSubject, each new subscriber first receives the latest pair, if
     * there is one.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> =
        queryStatesSubject.hide()

    companion object {
        // The same key is used for typed reads and writes and for the raw read in
        // trackQueryStateSize, so all three see the same entry.
        private const val KEY_RAW_QUERY_STATES = "queryStates"
        // This caps the whole waitForIdentify chain. When the limit is reached, start-up continues
        // anyway.
        private const val TIMEOUT_FOR_IDENTIFY_IN_MS = 5000L
    }

    /**
     * The engine and third-party processing run as one merged stream, and all the engine's tasks
     * (EngineStateRunMapper) share one subscription. An error in any of them ends run().
     */
    fun run(): Completable = waitForIdentify().andThen(
        createEngine().flatMapCompletable { createdEngine ->
            Observable
                .merge(
                    Observable.just(createdEngine),
                    thirdPartyDataProcessor.process().toObservable()
                )
                .doOnNext { logger.v("Created engine...") }
                .compose(initializeEngine())
                .doOnNext { logger.v("Initialized engine...") }
                .flatMapCompletable(EngineStateRunMapper(this))
                .doFinally { createdEngine.engineScheduler().scheduleDirect { createdEngine.close() } }
        }
    )

    // Loads everything the engine needs, hands it to the engine and emits the data used afterwards
    private fun initializeEngine() =
        ObservableTransformer<Engine, Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> { upstream ->
            upstream.flatMapSingle { engine ->
                sessionIdProvider.sessionIdObservable().firstOrError().flatMap { userIdAndSessionId ->
                    Single.zip(
                        scriptProvider.script.firstOrError(),
                        getEventsAndQueryStatesForUser(userIdAndSessionId.userId).doOnSuccess(InitializeEngineConsumer(segmentEventProcessor, userIdAndSessionId)).flatMap { queryStateAndEvent ->
                            segmentEventProcessor.segmentStateObservable().firstOrError().map { segmentsProvider ->
                                Triple(queryStateAndEvent.first, queryStateAndEvent.second, segmentsProvider)
                            }
                        },
                        thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                        lookalikeProvider.lookalikeData().firstOrError(),
                        networkConnectivityProvider.observable.firstOrError().map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED },
                        configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit },
                        InitializeEngineZipper(userIdAndSessionId)
                    )
                        .observeOn(engine.engineScheduler())
                        .doOnSuccess { (script, sessionAndUser, queryState, eventsAndPersist, thirdPartyData, lookalike, segmentProvider, isOnline, cacheLimit) ->
                            metricTracker.trackTime(
                                {
                                    // Runs inside trackTime so the whole load is timed. Cached
                                    // events are converted from their processed form, while
                                    // unprocessed events are stamped with the current user and
                                    // session ids. Only the second part of the segment pair is
                                    // passed in.
                                    engine.updateScript(
                                        sessionAndUser.userId,
                                        sessionAndUser.sessionId,
                                        script,
                                        queryState,
                                        eventsAndPersist.cached.map { it.mapProcessedToEvent() },
                                        eventsAndPersist.unprocessed.map { it.mapUnprocessedToEvent(sessionAndUser.userId, sessionAndUser.sessionId) },
                                        thirdPartyData,
                                        segmentProvider.second,
                                        lookalike,
                                        cacheLimit
                                    )
                                },
                                {
                                    // Turns the measured duration into the initialisation-time
                                    // metric.
                                    Metric.initialisationTime(it)
                                }
                            )

                            // Memory is sampled after the script load, so it includes the engine's
                            // new state.
                            metricTracker.trackMemory()
                            // The online flag is true for any connectivity status other than
                            // NOT_CONNECTED.
                            metricTracker.trackMetric(Metric.initialisation(isOnline))
                            // This reads the entry as it stands at this point, which is what
                            // getEventsAndQueryStatesForUser found or wrote, not the engine's
                            // newly loaded states.
                            trackQueryStateSize()

                            // Cached events are written back only when the loaded data asks for
                            // it.
                            if (eventsAndPersist.persistCachedEvents) {
                                // Only the cached events that eventFetcher.notHeld returns for
                                // this user are inserted, and the insert is capped by the same
                                // cacheLimit.
                                eventDao.insertEvents(cacheLimit, *eventFetcher.notHeld(sessionAndUser.userId, eventsAndPersist.cached).toTypedArray())
                            }
                            // Unprocessed events are always stored, capped by the configured cache
                            // size limit.
                            eventDao.insertEvents(cacheLimit, *eventsAndPersist.unprocessed.toTypedArray())
                            // Saved per user after the inserts, marking how far fetched events
                            // have been handled.
                            latestFetchedEventTimeRepository.setLatestEventTime(
                                sessionAndUser.userId,
                                eventsAndPersist.latestFetchedEventTime
                            )
                        }
                }
                    .observeOn(Schedulers.io())
                    .map { (_, _, _, _, thirdPartyData, lookalike, segmentProvider) ->
                        Tuple4(engine, thirdPartyData, lookalike, segmentProvider)
                    }
            }
        }

    /**
     * startWith seeds the stream with the values the engine was just loaded with.
     * distinctUntilChanged followed by skip(1) drops that seed and any combined emission equal to
     * it, so the engine only receives triples that differ from the previous one. For example, if
     * combineLatest first emits exactly the loaded values, nothing reaches DataChangeConsumer. A
     * later change to the lookalikes alone emits a new triple. combineLatest emits only after all
     * three sources have produced a value.
     */
    internal fun handleDataChange(
        engine: EngineStateTracker,
        engineScheduler: EngineScheduler,
        tpd: Map<String, List<String>>,
        lookalikes: LookalikeData,
        userIdAndSegments: Pair<String, Set<String>>
    ): Completable = Observables.combineLatest(
        thirdPartyDataProcessor.thirdPartyDataObservable(),
        lookalikeProvider.lookalikeData(),
        segmentEventProcessor.segmentStateObservable()
    )
        .startWith(Triple(tpd, lookalikes, userIdAndSegments))
        .distinctUntilChanged()
        .skip(1)
        .observeOn(engineScheduler.engineScheduler())
        .doOnNext(DataChangeConsumer(engine))
        .ignoreElements()

    /**
     * The first script is the one the running engine was built with, so it is skipped.
     * switchMapSingle drops a pending load when a newer script arrives; the engine then runs the
     * new script with the user's processed events and stored query states.
     */
    internal fun handleScriptChanges(
        engine: EngineStateTracker,
        engineScheduler: EngineScheduler
    ): Completable = scriptProvider.script
        .skip(1)
        .switchMapSingle(ScriptChangesLoader(this))
        .observeOn(engineScheduler.engineScheduler())
        .doOnNext(ScriptChangesHandler(this, engine))
        .ignoreElements()

    /**
     * run() closes the engine, on the engine's own thread, when its stream ends, fails or is
     * disposed. Any later holder must not outlive that.
     */
    private fun createEngine(): Single<Engine> = Single.fromCallable {
        // fromCallable defers construction until subscription, so each subscription to run()
        // builds its own engine.
        createEngine(moshi, errorReporter, logger, engineTracker)
    }

    /**
     * The wait has two stages. First the alias table must hold a tag for every provider, plus the
     * default provider's tag when it has an identity. Then the unsent-alias list must pass
     * EmptyAliasListPredicate. The timeout covers both stages. onErrorComplete turns a timeout, or
     * any other error, into plain completion, so this step never fails run().
     */
    private fun waitForIdentify(): Completable {
        // If aliases() completes without a matching list, firstOrError raises
        // NoSuchElementException, which onErrorComplete also swallows.
        return aliasDao.aliases()
            .filter { dbAliases ->
                allProvidersAreRegistered(dbAliases) && defaultAliasProviderRegistered(dbAliases)
            }
            .firstOrError()
            .ignoreElement()
            .andThen(
                Completable.defer {
                    // Completable.defer subscribes to unsentAliases only after the first stage has
                    // completed, not when the chain is assembled.
                    aliasDao.unsentAliases()
                        .filter(EmptyAliasListPredicate)
                        .firstOrError()
                        .ignoreElement()
                }
            )
            .timeout(TIMEOUT_FOR_IDENTIFY_IN_MS, TimeUnit.MILLISECONDS)
            .onErrorComplete()
    }

    /**
     * With no providers configured, all() returns true. If the provider tags are A and B but only
     * an alias tagged A is stored, the result is false and waitForIdentify keeps waiting.
     */
    private fun allProvidersAreRegistered(aliases: List<AliasInfo>): Boolean =
        aliasProviders.all { provider ->
            aliases.any { alias ->
                alias.tag == provider.tag
            }
        }

    /**
     * A default provider without an identity never blocks the wait.
     */
    private fun defaultAliasProviderRegistered(aliases: List<AliasInfo>): Boolean =
        if (defaultAliasProvider.hasIdentity()) {
            aliases.any { alias ->
                alias.tag == defaultAliasProvider.tag
            }
        } else {
            true
        }

    /**
     * The result pairs the last stored query states with the fetched events. New users and users
     * whose stored states belong to someone else always start from an empty map.
     */
    private fun getEventsAndQueryStatesForUser(
        currentUserId: String
    ): Single<Pair<Map<String, QueryState>, EventFetcher.UserEvents>> {
        // A stored entry counts only when it belongs to the current user. A missing entry and
        // another user's entry both become None.
        val storedState = repository.get(KEY_RAW_QUERY_STATES).toOption()
            .filter { currentUserId == it.first }

        return when (storedState) {
            is None -> {
                // This overwrites any previous user's states with an empty map for the current
                // user before the fetch, so those states are gone even if the fetch fails.
                repository.store(KEY_RAW_QUERY_STATES, currentUserId to emptyMap())
                eventFetcher.fetchEventsForNewUser(currentUserId, false).map { mapOf<String, QueryState>() to it }
            }
            is Some -> {
                // The user id was already matched by the filter, so only the state map is needed.
                val (_, lastQueryStates) = storedState.t
                // QueryStatesWithUserEvents maps the fetched events into the same pair shape as
                // the None branch, using lastQueryStates.
                eventFetcher.fetchEventsForExistingUser(currentUserId, false)
                    .map(QueryStatesWithUserEvents(lastQueryStates))
            }
        }
    }

    /**
     * Each emission replaces the stored entry, so only the most recent states are kept. The writes
     * run on the io scheduler, off the engine's thread.
     */
    internal fun serializeQueryStates(engine: QueryStateProvider): Completable = engine.queryStatesObservable
        .observeOn(Schedulers.io())
        .doOnNext { states ->
            repository.store(KEY_RAW_QUERY_STATES, states)

            trackQueryStateSize()
        }
        .ignoreElements()

    private fun trackQueryStateSize() {
        // This is the raw stored form of the pair, read back right after any write that precedes
        // the call.
        val rawQueryStates = repository.getRaw(KEY_RAW_QUERY_STATES)
        // The raw value's length is what gets reported. When nothing is stored, the reported size
        // is 0.
        metricTracker.trackMetric(Metric.queryStateSizeTotalInBytes(rawQueryStates?.length ?: 0))
    }

    /**
     * A processed entity must carry both a user id and a session id. If either is null, an
     * IllegalStateException is thrown. In initializeEngine that fails the load and ends run().
     */
    internal fun EventEntity.mapProcessedToEvent() = Event(
        name = name,
        properties = properties,
        id = userId ?: throw IllegalStateException("userId is null"),
        time = DateAdapter.toDateString(time),
        sessionId = sessionId ?: throw IllegalStateException("sessionId is null")
    )

    // Events not yet processed fall back to the given session id
    private fun EventEntity.mapUnprocessedToEvent(userId: String, sessionId: String) = Event(
        name = name,
        properties = properties,
        id = userId,
        time = DateAdapter.toDateString(time),
        sessionId = this.sessionId ?: sessionId
    )

    /**
     * Only items are forwarded. When the provider completes or fails, the subject is not completed
     * or errored, so subscribers of queryStatesObservable stay attached and keep the last states.
     */
    internal fun handleQueryStatesChange(queryStateProvider: QueryStateProvider): Completable =
        queryStateProvider.queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext { queryStatesSubject.onNext(it) }
            .ignoreElements()
}
