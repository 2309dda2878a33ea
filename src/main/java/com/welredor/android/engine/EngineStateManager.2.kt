package com.welredor.android.engine

import arrow.core.None
import arrow.core.Some
import arrow.core.Tuple4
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
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

internal class EngineStateManager(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProvider,
    private val scriptProvider: ScriptProvider,
    private val configProvider: ConfigProvider,
    private val eventFetcher: EventFetcher,
    private val eventProcessor: EventProcessor,
    private val segmentEventProcessor: SegmentEventProcessor,
    private val lookalikeProvider: LookalikeDataProvider,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    private val eventDao: EventDao,
    private val aliasDao: AliasDao,
    private val aliasProviders: List<AliasProvider>,
    private val defaultAliasProvider: DefaultAliasProvider,
    private val repository: RepositoryAdapter<Pair<String, Map<String, QueryState>>>,
    private val latestFetchedEventTimeRepository: LatestEventTimeRepository,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker?
) : QueryStateProvider {

    /**
     * hide() stops callers from casting back to the subject and pushing values.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> =
        queryStatesSubject.hide()

    companion object {
        private const val KEY_RAW_QUERY_STATES = "queryStates"
        // Upper bound, in milliseconds, for waitForIdentify before the engine starts regardless.
        private const val TIMEOUT_FOR_IDENTIFY_IN_MS = 5000L
    }

    /**
     * The engine and third-party processing run as one merged stream, and all four handlers share
     * one subscription. An error in any of them ends run().
     */
    fun run(): Completable = waitForIdentify().andThen(
        Observable
            .merge(
                createEngine().toObservable(),
                thirdPartyDataProcessor.process().toObservable()
            )
            .doOnNext { logger.v("Created engine...") }
            .compose(initializeEngine())
            .doOnNext { logger.v("Initialized engine...") }
            .flatMapCompletable { (engine, tpd, lookalikes, userIdAndSegments) ->
                Completable.mergeArray(
                    handleDataChange(engine, engine, tpd, lookalikes, userIdAndSegments),
                    handleScriptChanges(engine, engine),
                    handleQueryStatesChange(engine),
                    serializeQueryStates(engine)
                )
            }
    )

    // Waits for the engine's initial inputs and pairs them with the engine
    private fun initializeEngine(): ObservableTransformer<Engine, Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer { upstream ->
            upstream.flatMap { engine ->
                Observables.combineLatest(
                    thirdPartyDataProcessor.thirdPartyDataObservable(),
                    lookalikeProvider.lookalikeData(),
                    segmentEventProcessor.segmentStateObservable()
                )
                    .firstOrError()
                    .map { (tpd, lookalikes, userIdAndSegments) ->
                        Tuple4(engine, tpd, lookalikes, userIdAndSegments)
                    }
                    .toObservable()
            }
        }

    /**
     * Replays the initial inputs through startWith so distinctUntilChanged drops a first combined
     * value equal to them. skip(1) then removes that seed, so the engine runs again only on a real
     * change.
     */
    private fun handleDataChange(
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
        .doOnNext { (orderedTpd, orderedLookalikeData, orderedSegments) ->
            engine.executeEngine(orderedTpd, orderedLookalikeData, orderedSegments)
        }
        .ignoreElements()

    /**
     * The first script is the one the running engine was built with, so it is skipped.
     * switchMapSingle drops a pending engine build when a newer script arrives.
     */
    private fun handleScriptChanges(
        engine: EngineStateTracker,
        engineScheduler: EngineScheduler
    ): Completable = scriptProvider.script
        .skip(1)
        .switchMapSingle { script ->
            createEngine().map { newEngine -> newEngine to script }
        }
        .observeOn(engineScheduler.engineScheduler())
        .doOnNext { (newEngine, newScript) ->
            engine.updateEngine(newEngine, newScript)
        }
        .ignoreElements()

    /**
     * Single.using closes the engine if the Single is disposed or fails. Any later holder must not
     * outlive that disposal.
     */
    private fun createEngine(): Single<Engine> = Single.using(
        { createEngine(moshi, errorReporter, logger, engineTracker) },
        { Single.just(it) },
        Engine::close
    )

    /**
     * Blocks startup until every alias provider has a stored alias and nothing remains unsent, so
     * the engine starts with the final identity. A timeout or any error completes anyway, so the
     * engine never waits longer than TIMEOUT_FOR_IDENTIFY_IN_MS.
     */
    private fun waitForIdentify(): Completable {
        return aliasDao.aliases()
            .filter { dbAliases ->
                allProvidersAreRegistered(dbAliases) && defaultAliasProviderRegistered(dbAliases)
            }
            .firstOrError()
            .ignoreElement()
            .andThen(
                Completable.defer {
                    // Deferred so the unsent-alias query is only subscribed once the registration
                    // check has passed, not at assembly time.
                    aliasDao.unsentAliases()
                        .filter { it.isEmpty() }
                        .firstOrError()
                        .ignoreElement()
                }
            )
            .timeout(TIMEOUT_FOR_IDENTIFY_IN_MS, TimeUnit.MILLISECONDS)
            .onErrorComplete()
    }

    /**
     * True for an empty provider list, since all() of nothing holds.
     */
    private fun allProvidersAreRegistered(aliases: List<AliasInfo>): Boolean =
        aliasProviders.all { provider ->
            aliases.any { alias ->
                alias.tag == provider.tag
            }
        }

    /**
     * A default provider with no identity imposes no requirement, so it counts as registered.
     */
    private fun defaultAliasProviderRegistered(aliases: List<AliasInfo>): Boolean =
        if (defaultAliasProvider.hasIdentity()) {
            aliases.any { alias ->
                alias.tag == defaultAliasProvider.tag
            }
        } else {
            true
        }

    private fun getEventsAndQueryStatesForUser(
        currentUserId: String
    ): Single<Pair<Map<String, QueryState>, EventFetcher.UserEvents>> {
        // A stored state for a different user is treated as absent, so query states never carry
        // over between users.
        val storedState = repository.get(KEY_RAW_QUERY_STATES).toOption()
            .filter { currentUserId == it.first }

        return when (storedState) {
            is None -> {
                // Stores an empty state for the new user before fetching, so a later read sees
                // this user and takes the existing-user path.
                repository.store(KEY_RAW_QUERY_STATES, currentUserId to emptyMap())
                eventFetcher.fetchEventsForNewUser(currentUserId, false).map { mapOf<String, QueryState>() to it }
            }
            is Some -> {
                val (_, lastQueryStates) = storedState.t
                eventFetcher.fetchEventsForExistingUser(currentUserId, false)
                    .map { lastQueryStates to it }
            }
        }
    }

    /**
     * Persists every emission on the io scheduler so disk writes stay off the engine scheduler.
     */
    private fun serializeQueryStates(engine: QueryStateProvider): Completable = engine.queryStatesObservable
        .observeOn(Schedulers.io())
        .doOnNext { states ->
            repository.store(KEY_RAW_QUERY_STATES, states)

            // Measured from the raw stored string after the write, so the metric reflects the
            // bytes actually persisted.
            trackQueryStateSize()
        }
        .ignoreElements()

    private fun trackQueryStateSize() {
        val rawQueryStates = repository.getRaw(KEY_RAW_QUERY_STATES)
        // A missing entry is reported as 0 bytes.
        metricTracker.trackMetric(Metric.queryStateSizeTotalInBytes(rawQueryStates?.length ?: 0))
    }

    /**
     * Processed events must already carry a user and session id. A null throws instead of
     * producing an event without identity.
     */
    private fun EventEntity.mapProcessedToEvent() = Event(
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
     * Forwards the engine's states to the shared subject, so subscribers of queryStatesObservable
     * keep receiving values across engine replacements.
     */
    private fun handleQueryStatesChange(queryStateProvider: QueryStateProvider): Completable =
        queryStateProvider.queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext { queryStatesSubject.onNext(it) }
            .ignoreElements()
}
