/*
 * Holds the current user id and segment set in a BehaviorSubject that subscribers read through
 * segmentStateObservable. initialiseWithUser seeds it from stored query states. processEvents
 * fills it from segment entered and exited events, but only when nothing is known for that user.
 * process then replaces it on each change from the engine. Each write replaces the whole pair.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Keeps the user's segments: from the stored query states, then from the running engine. Without
 * query states they are rebuilt from the user's segment events (see ThirdPartyDataEventProcessorImpl).
 */
internal class SegmentEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProvider,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger
) : SegmentEventProcessor {

    /**
     * Placeholder pair until a user is set, so a new subscriber always gets a value.
     */
    private val state = BehaviorSubject.createDefault("" to emptySet<String>())

    override fun segmentStateObservable(): Observable<Pair<String, Set<String>>> = state.hide()

    override fun initialiseWithUser(userId: String, queryStates: Map<String, QueryState>) {
        state.onNext(userId to queryStates.segments())
    }

    override fun processEvents(userId: String, events: Sequence<EventEntity>) {
        val current = state.value?.takeIf { it.first == userId }?.second.orEmpty()
        // Segments already known for this user win. Events are replayed only when none are known,
        // and then from an empty set.
        if (current.isNotEmpty()) return
        // Events apply in the order of the sequence: entered A, entered B, exited A leaves {B}.
        // Events of other users and events without a segment property change nothing.
        val segments = events.filter { it.userId == userId }.fold(current) { segments, event ->
            val segment = event.properties[ThirdPartyDataEventProcessorImpl.PROPERTY_SEGMENT]?.toString()
            when {
                segment == null -> segments
                event.name == ThirdPartyDataEventProcessorImpl.EVENT_SEGMENT_ENTERED -> segments + segment
                event.name == ThirdPartyDataEventProcessorImpl.EVENT_SEGMENT_EXITED -> segments - segment
                else -> segments
            }
        }
        logger.v("Segments of $userId from events: $segments")
        state.onNext(userId to segments)
    }

    /**
     * The filter drops pairs equal to the current state, so subscribers are not told of an
     * unchanged user or segment set.
     */
    override fun process(engine: QueryStateProvider): Completable = engine.queryStatesObservable
        .map { (userId, queryStates) -> userId to queryStates.segments() }
        .filter { it != state.value }
        .doOnNext { state.onNext(it) }
        .ignoreElements()
}
