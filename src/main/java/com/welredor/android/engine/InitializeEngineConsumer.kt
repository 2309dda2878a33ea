/*
 * Seeds the segment event processor for one user: it initialises the processor with the given
 * query states, then replays that user's cached and unprocessed events through it.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.EventFetcher.UserEvents
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.UserIdAndSessionId

import io.reactivex.functions.Consumer

internal class InitializeEngineConsumer(
    private val segmentEventProcessor: SegmentEventProcessor,
    private val userIdAndSessionId: UserIdAndSessionId
) : Consumer<Pair<Map<String, QueryState>, UserEvents>> {

    override fun accept(it: Pair<Map<String, QueryState>, UserEvents>) {
        segmentEventProcessor.initialiseWithUser(userIdAndSessionId.userId, it.first)

        // cached events first, then the unprocessed ones
        val cacheWithTrigger = mutableListOf(*it.second.cached.toTypedArray())
        cacheWithTrigger.addAll(it.second.unprocessed)
        // Events reach the processor only after it has been initialised with the query states
        // above, under the same user id.
        segmentEventProcessor.processEvents(userIdAndSessionId.userId, cacheWithTrigger.asSequence())
    }
}
