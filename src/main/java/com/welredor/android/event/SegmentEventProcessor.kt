/*
 * Tracks which segments the current user is in. They are seeded from query states or replayed
 * segment events, then kept up by the engine.
 */
package com.welredor.android.event

import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.Observable

internal interface SegmentEventProcessor {
    /**
     * The current user and the segments (query ids) the user is in.
     */
    fun segmentStateObservable(): Observable<Pair<String, Set<String>>>

    fun initialiseWithUser(userId: String, queryStates: Map<String, QueryState>)

    /**
     * Rebuilds segments from events only when none are known yet.
     */
    fun processEvents(userId: String, events: Sequence<EventEntity>)

    fun process(engine: QueryStateProvider): Completable
}
