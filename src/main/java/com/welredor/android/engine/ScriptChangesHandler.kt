/*
 * Applies a newly loaded script to the engine, using the tuple built by ScriptChangesLoader. It
 * reads the persisted query states and the current segment state, and keeps each only if it
 * belongs to the same user. It then calls updateScript inside a timed block whose duration is
 * recorded as the initialisation time metric. Afterwards it records an initialisation metric
 * carrying the online flag, and a memory metric.
 */
package com.welredor.android.engine

import arrow.core.Tuple7

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.Metric

import io.reactivex.functions.Consumer

import arrow.core.getOrElse
import arrow.core.toOption

internal class ScriptChangesHandler(
    private val manager: EngineStateManager,
    private val engine: EngineStateTracker
) :
    Consumer<Tuple7<
            String,
            UserIdAndSessionId,
            List<Event>,
            Map<String, List<String>>,
            LookalikeData,
            Boolean,
            Int>> {

    override fun accept(data:
                        Tuple7<
                                String,
                                UserIdAndSessionId,
                                List<Event>,
                                Map<String, List<String>>,
                                LookalikeData,
                                Boolean,
                                Int>) {

        val (script, sessionIdAndUserId, events, thirdPartyData, lookalikeData, isOnline, maxCachedEvents) = data
        with(manager) {
            metricTracker.trackTime({
                val userId = sessionIdAndUserId.userId
                val sessionId = sessionIdAndUserId.sessionId

                // Stored query states are reused only when their user id matches, and a different
                // user or a missing entry yields an empty map, so state never carries over from
                // another user.
                val queryState = repository.get("queryStates").toOption()
                    .filter { queryState -> userId == queryState.first }
                    .map { queryState -> queryState.second }
                    .getOrElse { emptyMap() }

                // The command queue handed to the engine is always empty here.
                val commandQueue = emptyList<Event>()
                // blockingFirst holds the calling thread until the segment state observable emits,
                // and as with query states, a mismatched user gives an empty set.
                val segments = segmentEventProcessor.segmentStateObservable()
                    .blockingFirst()
                    .toOption()
                    .filter { segmentState -> userId == segmentState.first }
                    .map { segmentState -> segmentState.second }
                    .getOrElse { emptySet() }

                engine.updateScript(userId, sessionId, script, queryState, events, commandQueue, thirdPartyData, segments, lookalikeData, maxCachedEvents)
            }, { Metric.initialisationTime(it) })

            // These run after the timed block, so their cost is not counted in the initialisation
            // time.
            metricTracker.trackMetric(Metric.initialisation(isOnline))
            metricTracker.trackMemory()
        }
    }
}
