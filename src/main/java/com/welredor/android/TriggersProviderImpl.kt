/*
 * Each method maps the shared stream of query states, keyed by query id, to a value, drops
 * repeated values and subscribes the callback. It returns a TriggerAction that disposes that
 * subscription. An exception thrown by the callback is reported and the subscription continues; an
 * error in the state stream is reported and ends it.
 */
package com.welredor.android

import arrow.core.Option
import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.Method
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Turns the engine's query states into callbacks: reactions (the queries whose activations name
 * a reaction), segments (see segments()) and the result of one query.
 */
internal class TriggersProviderImpl(
    private val stateObservable: Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : TriggersProvider {

    /**
     * Reaction name to the ids of the queries that activate it (only the given reaction, if any).
     */
    fun queryReactionsObservable(reaction: Option<String>): Observable<Map<String, List<Int>>> = stateObservable
        .map { states ->
            val reactions = sortedMapOf<String, MutableList<Int>>()
            // Only activations with a non-empty value count, and query ids that are not integers
            // are skipped. Sorting keys and ids makes equal states give equal maps for
            // distinctUntilChanged. For example, queries "7" and "3" both activating "buy" give
            // {buy=[3, 7]}.
            states.values.forEach { state ->
                state.activations.filter { it.value.isNotEmpty() && reaction.fold({ true }, { r -> r == it.key }) }
                    .keys.forEach { name -> state.id.toIntOrNull()?.let { reactions.getOrPut(name) { mutableListOf() }.add(it) } }
            }
            reactions.mapValues { it.value.sorted() } as Map<String, List<Int>>
        }
        .distinctUntilChanged()

    fun querySegmentsObservable(): Observable<List<Int>> = stateObservable.map { segments(it) }.distinctUntilChanged()

    private fun <T> Observable<T>.callback(what: String, callback: Method<T>): TriggerAction {
        // Repeats are dropped here as well, so the triggerAction stream also calls back only on
        // change.
        val disposable: Disposable = distinctUntilChanged().subscribe(
            { value ->
                try {
                    callback.invoke(value)
                } catch (e: Exception) {
                    errorReporter.report("Error in $what callback", e)
                }
            },
            { errorReporter.report("Error in $what", it) }
        )
        // Logged once, when the subscription is made, not for each value.
        logger.v("Started $what")
        return object : TriggerAction {
            override fun close() = disposable.dispose()
        }
    }

    /**
     * A state where no query activates the reaction maps to an empty list, so the callback is also
     * told when the last activating query stops.
     */
    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
        queryReactionsObservable(Option.just(reaction)).map { it[reaction].orEmpty() }.callback("reactions '$reaction'", callback)

    override fun querySegments(callback: Method<List<Int>>): TriggerAction =
        querySegmentsObservable().callback("segments", callback)

    /**
     * The query's result, whenever it changes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
        stateObservable.filter { it.containsKey(queryId.toString()) }
            .map { it.getValue(queryId.toString()).result as T }
            .callback("trigger action $queryId", callback)

    /**
     * Delegates to triggerAction with the result type fixed to a map.
     */
    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
        triggerAction(queryId, callback)
}
