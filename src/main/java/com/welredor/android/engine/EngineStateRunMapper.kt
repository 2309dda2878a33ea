/*
 * Builds, for each combined input, one Completable that runs all of the manager's engine tasks
 * side by side, passing the engine to each and the other three inputs to the data-change task.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.engine.model.segments
import com.welredor.android.lookalike.api.model.LookalikeData
import io.reactivex.Completable
import io.reactivex.functions.Function

internal class EngineStateRunMapper(
    private val manager: EngineStateManager
) :
    Function<Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>, Completable> {
    override fun apply(
        tuple: Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>
    ): Completable {
        val (engine, thirdParty, lookalike, clearSegments) = tuple
        // Deferring makes the repository read and manager calls happen only on subscription, so
        // each subscriber sees the query states stored at that time.
        return Completable.defer {
            // All tasks start together; the result completes once every task completes and fails
            // as soon as any one fails.
            Completable.mergeArray(
                manager.handleQueryStatesChange(engine),
                manager.handleScriptChanges(engine, engine),
                manager.serializeQueryStates(engine),
                manager.eventFetcher.monitor(engine, engine),
                manager.eventProcessor.process(engine, engine, engine),
                manager.segmentEventProcessor.process(engine),
                manager.thirdPartyDataEventProcessor.process(
                    manager.repository.get("queryStates").toOption().map {
                        // With no stored query states, the processor gets an empty string and an
                        // empty segment set instead.
                        it.first to it.second.segments()
                    }.getOrElse { "" to emptySet<String>() },
                    engine
                ),
                manager.handleDataChange(engine, engine, thirdParty, lookalike, clearSegments)
            )
        }
    }
}
