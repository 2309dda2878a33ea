/*
 * Runs a JavaScript segmentation script inside a Rhino context and turns its callbacks into
 * reactive streams of query state per user. `updateScript` builds a fresh context, loads the
 * script and starts it through `startEngine`. `startEngine` seeds state, calls the script's init,
 * replays pending events and pushes environment data. `updateUser`, `updateData`, `updateSession`
 * and `processEvents` then reuse the stored engine, and they fail if no script has been loaded.
 * The script reports changes through the `SDK` object, which merges them into `queryStateSubject`.
 * Subscribers see states only while a user id is set in `userIdSubject`.
 */
package com.welredor.android.engine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.common.Logger
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.lookalike.api.model.LookalikeData
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

internal fun createEngine(
    moshi: Moshi,
    errorReporter: ErrorReporter,
    logger: Logger,
    engineTracker: EngineTracker?
): Engine = RhinoEngine(moshi, errorReporter, logger, engineTracker)

@Suppress("TooManyFunctions")
internal class RhinoEngine(
    moshi: Moshi,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker?
) : Engine {
    /**
     * These hold the last third-party, lookalike and segment data sent to the script. `updateData`
     * compares against them so it skips calls whose data has not changed.
     */
    private var lastTpd: Map<String, List<String>>? = null
    private var lastLookalike: LookalikeData? = null
    private var lastSegments: Set<String>? = null

    private val environmentAdapter: JsonAdapter<Environment> = moshi.adapter(Environment::class.java)
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java)
    private val eventListAdapter: JsonAdapter<List<Event>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Event::class.java))
    private val queryStatesAdapter: JsonAdapter<Map<String, QueryState>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, QueryState::class.java))

    /**
     * This stays null until `updateScript` finishes, so every public call that needs the engine
     * throws `IllegalStateException` before then and after `close`.
     */
    private var engine: JsEngine? = null

    private data class JsEngine(val context: Context, val scope: ScriptableObject)

    /**
     * `None` means no user is active. While it holds, `queryStatesObservable` emits nothing, which
     * lets `startEngine` silence subscribers during setup.
     */
    private val userIdSubject = BehaviorSubject.createDefault<Option<String>>(None)
    private val queryStateSubject = BehaviorSubject.createDefault<Map<String, QueryState>>(emptyMap())

    /**
     * `switchMap` drops the previous user's stream each time the id changes. On `Some`, every
     * query-state map is paired with that id, and equal consecutive pairs are filtered out.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> =
        userIdSubject.switchMap { maybeUserId ->
            when (maybeUserId) {
                is None -> Observable.empty()
                is Some -> {
                    val userId = maybeUserId.t
                    queryStateSubject.map { userId to it }.distinctUntilChanged()
                }
            }
        }

    override fun engineScheduler(): Scheduler = scheduler

    /**
     * Each emitted query-state map is reduced to its segment list through `segments`, keeping the
     * same user id.
     */
    override fun querySegmentsObservable(): Observable<Pair<String, List<Int>>> =
        queryStatesObservable
            .map { (userId, queryStates) ->
                userId to segments(queryStates)
            }

    private val scheduler: Scheduler by lazy {
        createScheduler()
    }

    private fun createScheduler(): Scheduler = RhinoEngineSchedulerClosure2()

    /**
     * Creates a new Rhino context and a standard top-level scope, and exposes a Java callback
     * object to the script as the global `SDK`.
     */
    private fun createEngine(): JsEngine {
        val context = Context.enter()
        // Level -1 selects Rhino's interpreter, because Rhino cannot generate JVM classes at
        // runtime on Android.
        context.optimizationLevel = -1
        context.languageVersion = Context.VERSION_1_8
        val scope = context.initStandardObjects()

        val javaCallInterface = object : EngineCallbackInterface {
            override fun errors(errors: String) {
                errorReporter.report(errors)
            }

            @Throws(IOException::class)
            override fun state_change(updatedQueries: String) {
                logger.d("JAVASCRIPT: SDK.state_change($updatedQueries)")

                // The script may report only the queries that changed. The update is merged over
                // the current map, so queries missing from `updatedQueries` keep their old state.
                // For example, current {a, b} updated with {b'} becomes {a, b'}. A null parse adds
                // nothing.
                val currentState: MutableMap<String, QueryState> = queryStateSubject
                    .first(emptyMap())
                    .blockingGet()
                    .toMutableMap()

                val newState: Map<String, QueryState> =
                    queryStatesAdapter.fromJson(updatedQueries) ?: emptyMap()
                currentState.putAll(newState)

                queryStateSubject.onNext(currentState)
            }
        }

        ScriptableObject.putProperty(scope, "SDK", Context.javaToJS(javaCallInterface, scope))

        return JsEngine(context, scope)
    }

    /**
     * Every script call goes through here. Any failure is rethrown as `EngineExecutionThrowable`,
     * which carries the exact statement that failed.
     */
    private fun evaluateAndLog(engine: JsEngine, js: String) {
        logger.d("JAVASCRIPT: $js")
        try {
            engine.context.evaluateString(
                engine.scope,
                js,
                "<script>",
                1,
                null
            )
        } catch (t: Throwable) {
            throw EngineExecutionThrowable(js, t)
        }
    }

    private fun initialize(
        engine: JsEngine,
        queryStates: String,
        environment: String,
        eventHistory: String
    ) {
        // The three arguments are already JSON, so they are spliced in as JavaScript literals.
        val statement = "init($queryStates,$environment,$eventHistory)"

        engineTracker?.trackCall(
            "init",
            mapOf(
                "query_states" to queryStates,
                "environment" to environment,
                "event_history" to eventHistory
            )
        )

        evaluateAndLog(engine, statement)
    }

    private fun initialize(
        engine: JsEngine,
        queryState: Map<String, QueryState>,
        environment: Environment,
        eventsCache: List<Event>
    ) {
        val queryStatesJson = queryStatesAdapter.toJson(queryState)
        val environmentJson = environmentAdapter.toJson(environment)
        val eventCacheJson = eventListAdapter.toJson(eventsCache)

        initialize(engine, queryStatesJson, environmentJson, eventCacheJson)
    }

    /**
     * This is false whenever no user is active, because `None.orNull()` is null and never equals a
     * string.
     */
    private fun isUserId(userId: String): Boolean {
        return userIdSubject.value?.orNull() == userId
    }

    /**
     * Each third-party list becomes a set of `true` flags, and segments are added under "1p". For
     * example, {"a": ["x"]} with segments {"s"} gives {"a": {"x": true}, "1p": {"s": true}}. A
     * third-party key named "1p" would be overwritten. Each lookalike model maps its id to {"1p":
     * weights}.
     */
    private fun mapDataToEnvironment(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ): Environment {
        val thirdPartyMap = thirdParty.mapValues { entry ->
            entry.value.associateWith { true }
        }.toMutableMap()
        thirdPartyMap["1p"] = segments.associateWith { true }

        val lal = lookalike.models.associate { lalDataModel ->
            lalDataModel.id to mapOf("1p" to lalDataModel.weights)
        }

        return Environment(null, thirdPartyMap, lal)
    }

    private fun startEngine(
        engine: JsEngine,
        userId: String,
        sessionId: String,
        queryState: Map<String, QueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        // Clear user id so query states observable doesn't emit until the engine is started
        userIdSubject.onNext(None)
        // The query state is seeded before `init`, so any `state_change` raised during setup
        // merges onto this map rather than the previous user's.
        queryStateSubject.onNext(queryState)

        // Include the last maxCachedEvents + MAX_API_EVENTS - unprocessedEvents.size events from our cache
        val history = cachedEvents.takeLast(
            maxOf(maxCachedEvents + MAX_API_EVENTS - unprocessedEvents.size, 0)
        )

        // `init` receives only the session id in its environment. Third-party, segment and
        // lookalike data follow later, through `update_environment`, once the events are
        // processed.
        initialize(
            engine,
            queryState,
            Environment(sessionId, emptyMap(), emptyMap()),
            history
        )

        if (unprocessedEvents.isNotEmpty()) {
            processEvents(engine, unprocessedEvents)
        }

        // This records the data about to be sent, so a later `updateData` with identical values
        // does nothing.
        lastTpd = thirdParty
        lastLookalike = lookalike
        lastSegments = segments

        updateEnvironment(engine, mapDataToEnvironment(thirdParty, lookalike, segments))

        // Emit new userId once the engine is started
        userIdSubject.onNext(Some(userId))
    }

    private fun updateEnvironment(engine: JsEngine, environmentJson: String) {
        val statement = "update_environment($environmentJson)"
        engineTracker?.trackCall(
            "update_environment",
            mapOf("environment" to environmentJson)
        )
        evaluateAndLog(engine, statement)
    }

    private fun updateEnvironment(engine: JsEngine, environment: Environment) {
        val environmentJson = environmentAdapter.toJson(environment)
        updateEnvironment(engine, environmentJson)
    }

    // See if there is a way to optimise this
    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.d("JAVASCRIPT: updateUser(userId = $userId, sessionId = $sessionId, segments = $segments)")
        val engine = this.engine ?: error("Engine not initialized")

        // This reuses the running script with an empty query state and no unprocessed events, so
        // the new user starts from the cached history alone.
        startEngine(
            engine,
            userId,
            sessionId,
            emptyMap(),
            cachedEvents,
            emptyList(),
            thirdParty,
            segments,
            lookalike,
            maxCachedEvents
        )
        logger.d("JAVASCRIPT: updateUser($sessionId) end")
    }

    @Synchronized
    override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) {
        // Calls for any user other than the one currently started are ignored.
        if (!isUserId(userId)) {
            return
        }

        // Comparison is by value equality, so a newly built but equal map or set does not trigger
        // a script call.
        if (thirdParty != lastTpd || lookalike != lastLookalike || segments != lastSegments) {
            lastTpd = thirdParty
            lastLookalike = lookalike
            lastSegments = segments

            logger.d("JAVASCRIPT: updateData(userId = $userId, segments = $segments")

            val engine = this.engine ?: error("Engine not initialized")
            updateEnvironment(engine, mapDataToEnvironment(thirdParty, lookalike, segments))
        }
    }

    @Synchronized
    override fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, QueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.d(
            "JAVASCRIPT: updateScript(userId = $userId, sessionId = $sessionId, cachedEvents = ${cachedEvents.size}, unprocessedEvents = ${unprocessedEvents.size}, maxCachedEvents = $maxCachedEvents)"
        )

        // A fresh context is created on each script update, and the script is evaluated before
        // `startEngine`. Errors from this evaluation propagate unwrapped, unlike those from
        // `evaluateAndLog`.
        val previousEngine = this.engine
        val previousUserId = userIdSubject.value
        val previousQueryState = queryStateSubject.value
        val previousTpd = lastTpd
        val previousLookalike = lastLookalike
        val previousSegments = lastSegments
        val engine = createEngine()
        try {
            engine.context.evaluateString(engine.scope, script, "<script>", 1, null)

            engineTracker?.trackCall(
                "script",
                mapOf("js" to script)
            )

            startEngine(
                engine,
                userId,
                sessionId,
                queryState,
                cachedEvents,
                unprocessedEvents,
                thirdParty,
                segments,
                lookalike,
                maxCachedEvents
            )
        } catch (t: Throwable) {
            Context.exit()
            lastTpd = previousTpd
            lastLookalike = previousLookalike
            lastSegments = previousSegments
            queryStateSubject.onNext(previousQueryState ?: emptyMap())
            userIdSubject.onNext(previousUserId ?: None)
            throw t
        }

        // This is assigned only after `startEngine` returns, so if startup throws, the previously
        // stored engine stays in use.
        this.engine = engine
        if (previousEngine != null) {
            Context.exit()
        }
        logger.d("JAVASCRIPT: updateScript($sessionId) end")
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String) {
        if (!isUserId(userId)) {
            return
        }

        logger.d("JAVASCRIPT: updateSession")

        val engine = this.engine ?: error("Engine not initialized")
        // This sends an environment built from the session id alone.
        val environment = Environment(sessionId)

        updateEnvironment(engine, environment)
    }

    @Synchronized
    override fun processEvents(events: List<Event>) {
        logger.d("JAVASCRIPT: processEvents(${events.size})")
        val engine = this.engine ?: error("Engine not initialized")
        processEvents(engine, events)
    }

    private fun processEvents(engine: JsEngine, eventsJson: String) {
        val statement = "process_events($eventsJson)"

        engineTracker?.trackCall(
            "process_events",
            mapOf("events" to eventsJson)
        )

        evaluateAndLog(engine, statement)
    }

    private fun processEvents(engine: JsEngine, events: List<Event>) {
        val eventsJson = eventListAdapter.toJson(events)
        processEvents(engine, eventsJson)
    }

    /**
     * `Context.exit` runs only when an engine exists. Clearing the field then makes later public
     * calls fail with "Engine not initialized".
     */
    @Synchronized
    override fun close() {
        if (engine != null) {
            Context.exit()
        }
        engine = null
    }

    /**
     * The script calls these methods on its global `SDK` object. `errors` forwards text to the
     * error reporter, and `state_change` passes query-state JSON.
     */
    interface EngineCallbackInterface {
        fun errors(errors: String)

        @Throws(IOException::class)
        fun state_change(updatedQueries: String)
    }

    companion object {
        /**
         * This is the number of extra history slots, added to `maxCachedEvents`, when trimming
         * cached events in `startEngine`.
         */
        private const val MAX_API_EVENTS = 1000
    }
}
