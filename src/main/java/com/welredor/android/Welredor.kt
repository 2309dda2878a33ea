/*
 * Sets up and runs an analytics SDK instance. The class wires a Room database, a key-value
 * repository, two Retrofit clients (one for the API base URL and one for the CDN base URL) and the
 * processors built on them, most of them as lazy properties created on first use. Construction
 * records any identity given, then runs initialize on the RxJava io scheduler. That subscribes a
 * main loop that switches its publishers and engine on each distinct configuration. Public calls
 * go through the metric tracker's trackApiCall, and work that needs a running instance goes
 * through queueFunction, which holds it until completeQueue drains the queue. Reactions and
 * segments from the triggers provider are cached both in memory and in the repository.
 */
package com.welredor.android

import android.content.Context
import android.net.Uri
import androidx.room.Room
import arrow.core.Option
import com.welredor.android.common.LoggerImpl
import com.welredor.android.common.Repository
import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.UserAgentProviderImpl
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.ConfigProviderImpl
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientContextProviderImpl
import com.welredor.android.engine.EngineStateManager
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.ScriptProviderImpl
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.event.GeoInformationProvider
import com.welredor.android.event.GeoInformationProviderImpl
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.VisitIdProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasProvider
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.AliasStorage
import com.welredor.android.identify.AliasStorageImpl
import com.welredor.android.identify.CustomAliasProvider
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.UserIdProviderImpl
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricPublisher
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkConnectivityProviderImpl
import com.welredor.android.network.NetworkErrorHandlerImpl
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProviderImpl
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.Closeable
import java.util.Date
import java.util.UUID
import kotlin.LazyThreadSafetyMode.NONE
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * The primary constructor takes string ids and an explicit repository; the UUID constructors below
 * build a RepositoryImpl keyed by the project id. retryBaseTimeInMs only reaches
 * NetworkErrorHandlerImpl, and the two base URLs choose which host each Retrofit client talks to.
 */
@Suppress("TooManyFunctions", "LargeClass")
class Welredor(
    internal val context: Context,
    private val projectId: String,
    internal val apiKey: String,
    private val repository: Repository,
    private val aliasProviders: List<AliasProvider>,
    identity: String? = null,
    customAliases: List<Alias> = emptyList(),
    private val baseUrl: String = "https://api.analytics.example/v2.0/",
    private val cdnBaseUrl: String = "https://cdn.analytics.example/",
    private val engineTracker: EngineTracker? = null,
    private val retryBaseTimeInMs: Long = 3000
) : Closeable {

    /**
     * Created eagerly and handled before the caller's alias providers in registerAliasProviders,
     * so it is the first provider to receive a storage or a null unregister.
     */
    internal val defaultAliasProvider = DefaultAliasProvider()

    /**
     * Lazy holders use LazyThreadSafetyMode.NONE, so first access is not synchronised; the holders
     * that the caller's thread and the io thread may both build first (database, configuration,
     * metric tracker, user id) are synchronised, so each of them is built once.
     */
    internal val customAliasesProvider: CustomAliasProvider by lazy(NONE) { CustomAliasProvider(aliasStorage) }

    /**
     * In-memory reactions cache where null means not loaded yet; getCurrentReactions then falls
     * back to the persisted copy, and listenForReactionChanges overwrites it with each emission.
     */
    private var _currentReactions: Map<String, List<Int>>? = null

    /**
     * Segment cache with the same null-means-unloaded rule as the reactions cache, filled by
     * getCurrentSegments or listenForSegmentChanges.
     */
    private var _currentSegments: List<Int>? = null

    /**
     * A BehaviorSubject keeps its latest emission, so a subscriber that arrives after the engine
     * has published still gets the last state at once; it is handed to EngineStateManager.
     */
    internal val queryStatesSubject = BehaviorSubject.create<Pair<String, Map<String, QueryState>>>()

    /**
     * Both fields are read and written only while holding the lock on queuedUpFunctions, inside
     * queueFunction and completeQueue.
     */
    private var isInitialised = false
    private var queuedUpFunctions: MutableList<() -> Unit> = mutableListOf()

    /**
     * Holds the initialisation subscription and, once initialize runs, the main loop; initialize
     * refuses to start when this has already been disposed.
     */
    internal val disposables = CompositeDisposable()

    internal val clientContextProvider: ClientContextProviderImpl by lazy(NONE) {
        ClientContextProviderImpl(repository, userAgentProvider, ClientContextUriParser)
    }

    internal val userAgentProvider: UserAgentProviderImpl by lazy(NONE) {
        UserAgentProviderInitializer()
    }

    internal val errorDao: ErrorDao by lazy(NONE) { database.errorDao() }

    /**
     * Errors go into the errors table; ErrorPublisher sends them from the main loop.
     */
    internal val errorReporter: ErrorReporter by lazy(NONE) { ErrorReporterInit(this)() }

    private val networkConnectivityProvider: NetworkConnectivityProvider by lazy(NONE) {
        NetworkConnectivityProviderImpl(context, errorReporter)
    }

    internal val logger: LoggerImpl by lazy(NONE) {
        LoggerSetup()
    }

    /**
     * Takes the repository, the logger and UuidGenerator as its id source.
     */
    internal val userIdStorage: UserIdProviderImpl by lazy {
        UserIdProviderImpl(repository, logger = logger, idGenerator = UuidGenerator)
    }

    /**
     * Sessions depend on the user id, the configuration and the wall clock;
     * System::currentTimeMillis is passed as a function, so the provider can read the time on each
     * use rather than once.
     */
    private val sessionIdProvider: SessionIdProviderImpl by lazy(NONE) {
        SessionIdProviderImpl(
            repository,
            userIdStorage,
            configProvider,
            logger,
            SessionIdGenerator,
            System::currentTimeMillis
        )
    }

    // One visit id per start, shared by every processor that stamps events with it
    private val visitIdProvider: VisitIdProvider by lazy(NONE) {
        // The observable is captured in a local first, so every call to visitIdObservable returns
        // this same instance instead of building a new one.
        val visitId = VisitIdProviderInitializer().visitIdObservable()
        object : VisitIdProvider { override fun visitIdObservable() = visitId }
    }

    /**
     * Uses the API-host Retrofit client, not the CDN one.
     */
    private val geoInformationProvider: GeoInformationProvider by lazy(NONE) {
        GeoInformationProviderImpl(retrofit.create(EventApi::class.java))
    }

    internal val aliasStorage: AliasStorageImpl by lazy(NONE) {
        AliasStorageImpl(database.aliasDao(), errorReporter = errorReporter, logger = logger)
    }

    private val moshi: Moshi by lazy(NONE) { WelredorMoshiProvider() }

    /**
     * The one OkHttp client shared by every Retrofit instance made through createRetrofitBuilder.
     */
    private val okHttpClient by lazy(NONE) { OkHttpClientProvider(this)() }

    private val currentSegmentsRepositoryAdapter: RepositoryAdapter<List<Int>> by lazy(NONE) {
        // Moshi needs the full generic type because List<Int> is erased at runtime;
        // java.lang.Integer names the boxed element type held in the JSON list.
        val type = Types.newParameterizedType(List::class.java, java.lang.Integer::class.java)
        repositoryAdapterFactory.adapter<List<Int>>(type)
    }

    private val currentReactionsRepositoryAdapter: RepositoryAdapter<Map<String, List<Int>>> by lazy(NONE) {
        // Builds Map<String, List<Integer>> by nesting one parameterized type inside another, for
        // the adapter that persists the reactions map.
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Types.newParameterizedType(List::class.java, java.lang.Integer::class.java)
        )
        repositoryAdapterFactory.adapter<Map<String, List<Int>>>(type)
    }

    /**
     * Callers can read it, but it is only replaced from inside this module; it starts from
     * SdkMetrics.initial() and is updated through metricUpdater.
     */
    var currentMetrics: SdkMetrics = SdkMetrics.initial()
        internal set

    /**
     * Initialised eagerly and declared above the init block, so it already exists when the init
     * block or stopWithError reaches it.
     */
    internal val metricUpdater = WelredorMetricUpdater(this)

    /**
     * Client for the API base URL, with Moshi converting bodies; used for events, errors, metrics,
     * identify, third-party data and geo information.
     */
    private val retrofit: Retrofit by lazy(NONE) {
        createRetrofitBuilder(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /**
     * Client for the CDN base URL, used for configuration and lookalike data.
     */
    private val cdnRetrofit: Retrofit by lazy(NONE) {
        createRetrofitBuilder(cdnBaseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    /**
     * One Room database file per project, named from the project id; a project id of abc gives
     * abc.db.
     */
    internal val database: WelredorDb by lazy { createDatabase(context, projectId) }

    internal val repositoryAdapterFactory by lazy(NONE) {
        RepositoryAdapterFactory(repository, moshi, errorReporter)
    }

    /**
     * Shared by every network component, so all of them see the same connectivity provider and the
     * same retry base time, which defaults to 3000 ms.
     */
    private val networkErrorHandler by lazy(NONE) {
        NetworkErrorHandlerImpl(
            networkConnectivityProvider,
            moshi.adapter(RequestError::class.java),
            logger,
            errorReporter,
            retryBaseTimeInMs
        )
    }

    /**
     * Reads configuration from the CDN and persists it through an SdkConfiguration adapter; so
     * many holders depend on it that whichever of them is built first also builds it.
     */
    internal val configProvider by lazy {
        ConfigProviderImpl(
            projectId,
            cdnRetrofit.create(ConfigApi::class.java),
            repositoryAdapterFactory.adapter<SdkConfiguration>(SdkConfiguration::class.java),
            networkErrorHandler
        )
    }

    /**
     * Scripts use a separate CDN Retrofit instance with the scalars converter, so the script body
     * arrives as a plain string and is not parsed by Moshi.
     */
    private val scriptProvider by lazy(NONE) {
        ScriptProviderImpl(
            projectId,
            createRetrofitBuilder(cdnBaseUrl).addConverterFactory(
                ScalarsConverterFactory.create()
            ).build().create(ScriptApi::class.java),
            repository,
            configProvider,
            networkErrorHandler
        )
    }

    /**
     * The repository adapter is typed Pair<Map<String, String>, Map<String, List<String>>>, built
     * by nesting parameterized types.
     */
    private val thirdPartyProvider by lazy(NONE) {
        ThirdPartyDataProviderImpl(
            retrofit.create(ThirdPartyDataApi::class.java),
            sessionIdProvider,
            repositoryAdapterFactory.adapter(
                Types.newParameterizedType(
                    Pair::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    ),
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        Types.newParameterizedType(List::class.java, String::class.java)
                    )
                )
            ),
            networkErrorHandler
        )
    }

    private val thirdPartyDataEventProcessor by lazy(NONE) {
        ThirdPartyDataEventProcessorImpl(
            database.eventDao(),
            sessionIdProvider,
            visitIdProvider,
            clientContextProvider,
            configProvider,
            errorReporter
        )
    }

    /**
     * Combines configuration, fetched third-party data, the third-party event processor and the
     * alias table; the engine's fetcher and state manager share this same instance.
     */
    private val thirdPartyDataProcessor by lazy(NONE) {
        ThirdPartyDataProcessorImpl(
            configProvider,
            thirdPartyProvider,
            thirdPartyDataEventProcessor,
            database.aliasDao(),
            logger
        )
    }

    /**
     * Lookalike data is fetched from the CDN and persisted through an adapter for LookalikeData.
     */
    private val lookalikeProvider by lazy(NONE) {
        LookalikeDataProviderImpl(
            projectId,
            cdnRetrofit.create(LookalikeDataApi::class.java),
            sessionIdProvider,
            repositoryAdapterFactory.adapter<LookalikeData>(LookalikeData::class.java),
            networkErrorHandler
        )
    }

    private val engine by lazy(NONE) {
        // Builds Pair<String, Map<String, QueryState>>, the same shape as queryStatesSubject's
        // elements, for the state manager's persisted state.
        val queryStateManagerType = Types.newParameterizedType(Map::class.java, String::class.java, QueryState::class.java)
        val defaultStateManagerType = Types.newParameterizedType(Pair::class.java, String::class.java, queryStateManagerType)
        // A single segment processor is shared by the fetcher and the state manager.
        val segmentProcessor = SegmentEventProcessorImpl(
            database.eventDao(),
            sessionIdProvider,
            clientContextProvider,
            configProvider,
            logger
        )

        // These are two different Pair types: Pair<String, Long> backs the fetcher's event-quality
        // adapter, while Pair<String, Date> backs the latest-event-time repository that the
        // fetcher and the state manager share.
        val latestEventTimeRepositoryType = Types.newParameterizedType(Pair::class.java, String::class.java, java.lang.Long::class.java)
        val pairType = Types.newParameterizedType(Pair::class.java, String::class.java, Date::class.java)

        val latestEventTimeRepository = LatestEventTimeRepositoryImpl(
            repositoryAdapterFactory.adapter<Pair<String, Date>>(pairType)
        )

        // The fetcher reads the clock through the passed function and reaches lookalike,
        // third-party and segment processing through the shared instances above.
        val eventFetcher = EventFetcher(
            sessionIdProvider = sessionIdProvider,
            eventDao = database.eventDao(),
            api = retrofit.create(EventApi::class.java),
            adapterEventQuality = repositoryAdapterFactory.adapter(latestEventTimeRepositoryType),
            latestEventTimeRepository = latestEventTimeRepository,
            configProvider = configProvider,
            lookalikeDataProvider = lookalikeProvider,
            thirdPartyDataProcessor = thirdPartyDataProcessor,
            segmentEventProcessor = segmentProcessor,
            networkConnectivityProvider = networkConnectivityProvider,
            networkErrorHandler = networkErrorHandler,
            metricTracker = metricTracker,
            errorReporter = errorReporter,
            logger = logger,
            millisecondsNowProvider = System::currentTimeMillis
        )

        val eventProcessor = EventProcessor(
            sessionIdProvider,
            visitIdProvider,
            metricTracker,
            database.eventDao(),
            logger
        )

        // The state manager receives every piece above plus the caller's alias providers and
        // engine tracker. It is only built when something first reads engine, which initialize
        // does when it creates the config mapper.
        EngineStateManager(
            moshi,
            queryStatesSubject,
            sessionIdProvider,
            scriptProvider,
            configProvider,
            eventFetcher,
            eventProcessor,
            segmentProcessor,
            lookalikeProvider,
            thirdPartyDataProcessor,
            thirdPartyDataEventProcessor,
            database.eventDao(),
            database.aliasDao(),
            aliasProviders,
            defaultAliasProvider,
            repositoryAdapterFactory.adapter(defaultStateManagerType),
            latestEventTimeRepository,
            networkConnectivityProvider,
            metricTracker,
            errorReporter,
            logger,
            engineTracker
        )
    }

    /**
     * When an identity or custom aliases are passed, the init block builds this tracker through
     * setIdentity before initialize starts.
     */
    internal val metricTracker: MetricTrackerImpl by lazy { MetricTrackerProvider(this)() }

    /**
     * addCreatedAtParam comes from a build configuration flag, so whether a created-at value is
     * sent is fixed at build time.
     */
    internal val metricPublisher: MetricPublisher by lazy(NONE) {
        MetricPublisher(
            retrofit.create(MetricApi::class.java),
            database.metricDao(),
            networkErrorHandler,
            logger,
            configProvider,
            addCreatedAtParam = BuildConfig.ENABLE_METRIC_DATETIME
        )
    }

    /**
     * Writes tracked events into the event table, with the session, geo information, configuration
     * and client context providers as inputs.
     */
    internal val eventTrackerImpl: EventTrackerImpl by lazy(NONE) {
        EventTrackerImpl(
            sessionIdProvider,
            geoInformationProvider,
            database.eventDao(),
            configProvider,
            clientContextProvider,
            errorReporter,
            logger
        )
    }

    /**
     * Reading this holder forces the engine to be built, because its state stream is
     * engine.queryStatesObservable passed through QueryStatesSelector.
     */
    internal val triggersProviderImpl: TriggersProviderImpl by lazy(NONE) {
        TriggersProviderImpl(
            stateObservable = engine.queryStatesObservable
                .map(QueryStatesSelector),
            configProvider = configProvider,
            errorReporter = errorReporter,
            logger = logger
        )
    }

    /**
     * The init block comes after every property, so the eager fields above already exist when
     * setIdentity and the subscription use them. A string identity is applied before custom
     * aliases, and both are recorded before initialize runs on the io thread. An exception thrown
     * there reaches onError and stopWithError instead of the constructor's caller.
     */
    init {
        identity?.let { setIdentity(it) }
        if (customAliases.isNotEmpty()) setIdentity(customAliases)

        disposables.add(
            Completable.fromCallable { initialize() }
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { throwable ->
                    stopWithError("Error initialising welredor", throwable)
                })
        )
    }

    /**
     * Converts both UUIDs to strings and uses a RepositoryImpl keyed by the project id string, so
     * the repository and the database share one project key.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf()
    ) : this(
        context = context,
        projectId = projectId.toString(),
        apiKey = apiKey.toString(),
        repository = RepositoryImpl(projectId.toString(), context),
        aliasProviders = aliasProviders,
        identity = identity,
        customAliases = customAliases
    )

    /**
     * Same as the constructor above, but it also takes the engine tracker and the two base URLs.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf(),
        engineTracker: EngineTracker?,
        baseUrl: String = "https://api.analytics.example/v2.0/",
        cdnBaseUrl: String = "https://cdn.analytics.example/"
    ) : this(
        context = context,
        projectId = projectId.toString(),
        apiKey = apiKey.toString(),
        repository = RepositoryImpl(projectId.toString(), context),
        aliasProviders = aliasProviders,
        identity = identity,
        customAliases = customAliases,
        baseUrl = baseUrl,
        cdnBaseUrl = cdnBaseUrl,
        engineTracker = engineTracker
    )

    /**
     * Full form that also sets the retry base time; here the URLs and the tracker have no
     * defaults.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = listOf(),
        identity: String? = null,
        customAliases: List<Alias> = listOf(),
        baseUrl: String,
        cdnBaseUrl: String,
        engineTracker: EngineTracker?,
        retryBaseTimeInMs: Long
    ) : this(
        context = context,
        projectId = projectId.toString(),
        apiKey = apiKey.toString(),
        repository = RepositoryImpl(projectId.toString(), context),
        aliasProviders = aliasProviders,
        identity = identity,
        customAliases = customAliases,
        baseUrl = baseUrl,
        cdnBaseUrl = cdnBaseUrl,
        engineTracker = engineTracker,
        retryBaseTimeInMs = retryBaseTimeInMs
    )

    /**
     * Runs every queued function in the order queued, then empties the list and sets
     * isInitialised, all while holding both this object's monitor and the list's lock. The flag is
     * set only after the drain, so a queueFunction call from another thread waits for the lock and
     * then runs its function directly.
     */
    @Synchronized
    internal fun completeQueue() {
        synchronized(queuedUpFunctions) {
            queuedUpFunctions.forEach { it.invoke() }
            queuedUpFunctions.clear()
            isInitialised = true
        }
    }

    /**
     * Common builder setup: the shared OkHttp client, the given base URL and RxJava 2 call
     * adapters, so API methods return Rx types. Each caller then adds its own converter.
     */
    private fun createRetrofitBuilder(baseUrl: String) =
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    companion object {
        private const val CACHE_SIZE_IN_BYTES = (1024 * 1024).toLong()
        // Repository keys under which the listen methods store the cached lists and the getCurrent
        // methods read them back.
        private const val KEY_CACHED_SEGMENTS: String = "cachedSegments"
        private const val KEY_CACHED_REACTIONS: String = "cachedReactions"

        // fallbackToDestructiveMigration makes Room drop and recreate the tables when no migration
        // covers a schema change, so stored rows are lost rather than the open failing.
        private fun createDatabase(context: Context, projectId: String) =
            Room.databaseBuilder(context, WelredorDb::class.java, "$projectId.db")
                .fallbackToDestructiveMigration()
                .build()

        /**
         * Clears all tables of the project's database and all data held in the project's repository.
         */
        fun clearPersistentData(context: Context, projectId: UUID) {
            // Opens a separate database instance only for clearing. finally closes it even when
            // clearAllTables throws, but such a throw skips the repository clear below.
            createDatabase(context, projectId.toString()).apply {
                try {
                    clearAllTables()
                } finally {
                    close()
                }
            }

            RepositoryImpl(projectId.toString(), context).clear()
        }
    }

    private fun initialize() {
        // Fails if disposables has already been disposed before the io thread reaches this point.
        check(!disposables.isDisposed) { "Welredor has already been initialized" }

        val version = repository.version()
        // Refuses data written by a newer SDK: a persisted version of 16 fails this check and ends
        // in stopWithError through the init block's onError, while 15 or lower passes.
        check(version <= 15) { "Persisted data is a later version to the current SDK (persisted: $version, SDK version: 15)" }

        val requestErrorAdapter = moshi.adapter(RequestError::class.java)

        // The publishers and the purger are created once here and handed to EngineEnabledMapper,
        // which switchMapCompletable calls for each configuration.
        val eventPublisher = EventPublisher(
            retrofit.create(EventApi::class.java),
            database.eventDao(),
            networkErrorHandler,
            metricTracker,
            logger,
            configProvider
        )
        val eventPurger = EventPurger(userIdStorage, database.eventDao())
        val identityApi = retrofit.create(IdentifyApi::class.java)
        val aliasPublisher = AliasPublisher(
            identityApi,
            aliasProviders,
            userIdStorage,
            requestErrorAdapter,
            database.aliasDao(),
            networkErrorHandler,
            logger
        )
        val aliasPropertiesPublisher = AliasPropertiesPublisher(
            identityApi,
            requestErrorAdapter,
            database.aliasDao(),
            errorReporter,
            logger
        )
        val errorPublisher = ErrorPublisher(
            retrofit.create(ErrorApi::class.java),
            errorDao,
            networkConnectivityProvider,
            networkErrorHandler,
            logger
        )

        // Reading engine here builds the whole engine graph on the io thread.
        val configSwitchMapper = EngineEnabledMapper(
            this,
            engine,
            eventPublisher,
            eventPurger,
            aliasPublisher,
            aliasPropertiesPublisher,
            errorPublisher
        )

        try {
            // distinctUntilChanged drops values equal to the previous one, so switchMapCompletable
            // only restarts work when the checked configuration changes; each new value disposes
            // the completable started for the previous one. For example, configurations A, A, B
            // run the mapper twice.
            disposables.add(
                configProvider.getConfiguration()
                    .map(MinimumVersionCheck)
                    .distinctUntilChanged()
                    .switchMapCompletable(configSwitchMapper)
                    .doOnDispose {
                        // Disposing the main loop emits the engine-dispose metric and unregisters
                        // alias providers, so they no longer write through the old storage after
                        // close; a config switch off does the same in EngineEnabledMapper.
                        metricUpdater.updateMetrics(ResetMetrics)
                        registerAliasProviders(null)
                    }
                    .subscribeBy(
                        onError = { throwable ->
                            stopWithError("Unhandled error in main reactive loop", throwable)
                        }
                    )
            )
        } catch (t: Throwable) {
            // Catches exceptions thrown synchronously while building or subscribing the chain,
            // which onError would not receive.
            stopWithError("Unhandled error starting main reactive loop", t)
        }
    }

    /**
     * Turns the reactions stream into a Completable. Each map is cached in memory before it is
     * persisted, and an error is reported and then swallowed, so the caller's chain completes
     * instead of failing.
     */
    internal fun listenForReactionChanges() = triggersProviderImpl.queryReactionsObservable(Option.empty())
        .doOnNext { _currentReactions = it }
        .doOnNext { currentReactionsRepositoryAdapter.store(KEY_CACHED_REACTIONS, it) }
        .doOnError { errorReporter.report("Error listening for reaction changes", it) }
        .ignoreElements()
        .onErrorComplete()

    /**
     * Same pattern for segments, stored under KEY_CACHED_SEGMENTS.
     */
    internal fun listenForSegmentChanges() = triggersProviderImpl.querySegmentsObservable()
        .doOnNext { _currentSegments = it }
        .doOnNext { currentSegmentsRepositoryAdapter.store(KEY_CACHED_SEGMENTS, it) }
        .doOnError { errorReporter.report("Error listening for segment changes", it) }
        .ignoreElements()
        .onErrorComplete()

    /**
     * The first call with nothing in memory reads the repository; when nothing is stored there it
     * caches an empty map, so later calls skip the repository.
     */
    fun getCurrentReactions(): Map<String, List<Int>> {
        if (_currentReactions == null) {
            _currentReactions = currentReactionsRepositoryAdapter.get(KEY_CACHED_REACTIONS) ?: emptyMap()
        }

        // Kotlin cannot smart-cast a mutable property, so the elvis supplies the non-null type;
        // assignments in this class only store non-null values.
        return _currentReactions ?: error("Current reactions is null")
    }

    /**
     * Loads segments the same way, falling back to an empty list.
     */
    fun getCurrentSegments(): List<Int> {
        if (_currentSegments == null) {
            _currentSegments = currentSegmentsRepositoryAdapter.get(KEY_CACHED_SEGMENTS) ?: emptyList()
        }

        return _currentSegments ?: error("Current segments is null")
    }

    /**
     * Before completeQueue has run, functions are kept in arrival order; afterwards each runs at
     * once on the calling thread while the locks are held.
     */
    @Synchronized
    internal fun queueFunction(func: () -> Unit) {
        synchronized(queuedUpFunctions) {
            if (isInitialised) {
                func()
            } else {
                queuedUpFunctions.add(func)
            }
        }
    }

    /**
     * Each setter wraps its work in an action object that receives this instance and passes it to
     * trackApiCall, so the call is recorded under its ApiFunction name.
     */
    fun setIdentity(identity: String) {
        metricTracker.trackApiCall(ApiFunction.SET_IDENTITY, SetIdentityAction(this, identity))
    }

    fun setIdentity(aliases: List<Alias>) {
        metricTracker.trackApiCall(ApiFunction.SET_IDENTITIES, SetAliasesAction(this, aliases))
    }

    fun setReferrer(referrer: Uri?) {
        metricTracker.trackApiCall(ApiFunction.SET_REFERRER, SetReferrerAction(this, referrer))
    }

    fun setTitle(title: String?) {
        metricTracker.trackApiCall(ApiFunction.SET_TITLE, SetTitleAction(this, title))
    }

    fun setUrl(url: Uri?) {
        metricTracker.trackApiCall(ApiFunction.SET_URL, SetUrlAction(this, url))
    }

    /**
     * Lets callers record their own work under an ApiFunction and get its result back.
     */
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T = metricTracker.trackApiCall(name, func)

    /**
     * Closing is itself a tracked API call, and the teardown is carried out by CloseTask.
     */
    override fun close() {
        metricTracker.trackApiCall(ApiFunction.CLOSE, CloseTask(this))
    }

    /**
     * A non-null storage registers every provider with it and with the error reporter. A null
     * storage unregisters them and, through the let, passes a null reporter too. The default
     * provider is handled before the caller's providers.
     */
    internal fun registerAliasProviders(storage: AliasStorage?) {
        val errorReporter = storage?.let { this.errorReporter }
        defaultAliasProvider.register(storage, errorReporter)
        aliasProviders.forEach { it.register(storage, errorReporter) }
    }

    /**
     * Returns an [EventTracker] for tracking events.
     */
    fun eventTracker(): EventTracker = MetricEventTracker(this)

    /**
     * Returns a [TriggersProvider] for observing triggers.
     */
    fun triggersProvider(): TriggersProvider = WelredorTriggersProvider(this)

    /**
     * Handle returned for a trigger. The real action is created by a queued setter, so it only
     * comes into existence after completeQueue has run, and closing is tracked as CLOSE_TRIGGER.
     */
    inner class WrappedTriggerAction(func: () -> TriggerAction) : TriggerAction {
        // Filled and read by the setter and the closer, which both receive this wrapper.
        internal var triggerAction: TriggerAction? = null
        internal var isClosed: Boolean = false

        init {
            queueFunction(WrappedTriggerActionSetter(this, func))
        }

        override fun close() {
            metricTracker.trackApiCall(ApiFunction.CLOSE_TRIGGER, WrappedTriggerActionCloser(this))
        }
    }

    /**
     * Reports the error under the given message, then converts it into completion, so one failing
     * step does not end the chain it is merged into.
     */
    internal fun reportAndCompleteIfError(completable: Completable, errorMessage: String): Completable {
        return completable
            .doOnError { errorReporter.report(errorMessage, it) }
            .onErrorComplete()
    }

    /**
     * Unregisters alias providers first so they stop writing through storage, then reports the
     * failure and records it in the metrics.
     */
    private fun stopWithError(errorMessage: String, throwable: Throwable) {
        registerAliasProviders(null)
        errorReporter.report(errorMessage, throwable)
        metricUpdater.updateMetrics(StopWithErrorUpdate(throwable))
    }

    /**
     * Fluent builder in which each setter returns the same builder. Alias providers and custom
     * aliases build up in call order, while identity keeps only the last value.
     */
    class Builder {
        private var context: Context? = null
        private var projectId: UUID? = null
        private var apiKey: UUID? = null
        private var identity: String? = null
        private val customAliases = mutableListOf<Alias>()
        private val aliasProviders = mutableListOf<AliasProvider>()

        fun aliasProvider(aliasProvider: AliasProvider): Builder {
            aliasProviders.add(aliasProvider)
            return this
        }

        fun context(context: Context): Builder {
            this.context = context
            return this
        }

        fun projectId(projectId: UUID): Builder {
            this.projectId = projectId
            return this
        }

        fun apiKey(apiKey: UUID): Builder {
            this.apiKey = apiKey
            return this
        }

        fun identity(identity: String): Builder {
            this.identity = identity
            return this
        }

        fun customAlias(alias: Alias): Builder {
            this.customAliases.add(alias)
            return this
        }

        /**
         * Context, project id and API key are required, and each missing one throws
         * IllegalStateException with its message. The !! that follow are needed because
         * checkNotNull cannot smart-cast mutable properties. The named arguments match the first
         * UUID constructor, which supplies RepositoryImpl.
         */
        fun build(): Welredor {
            checkNotNull(context) { "Context must be set" }
            checkNotNull(projectId) { "ProjectId must be set" }
            checkNotNull(apiKey) { "ApiKey must be set" }
            return Welredor(
                context = context!!,
                projectId = projectId!!,
                apiKey = apiKey!!,
                aliasProviders = this.aliasProviders,
                identity = identity,
                customAliases = customAliases
            )
        }
    }
}
