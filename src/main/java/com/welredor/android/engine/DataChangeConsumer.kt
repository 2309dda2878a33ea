/*
 * Unpacks one emitted triple of third-party data, lookalike data and a string-and-segments pair,
 * and passes them to EngineStateTracker.updateData in a single call.
 */
package com.welredor.android.engine

import com.welredor.android.lookalike.api.model.LookalikeData

import io.reactivex.functions.Consumer

internal class DataChangeConsumer(
    private val engine: EngineStateTracker
) : Consumer<Triple<Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> {
    override fun accept(triple: Triple<Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) {
        val (thirdPartyData, lookalikeData, segmentsPair) = triple
        with(segmentsPair) {
            // The pair's string goes first, and its segment set goes last, after the third-party
            // and lookalike data.
            engine.updateData(first, thirdPartyData, lookalikeData, segmentsPair.second)
        }
    }
}
