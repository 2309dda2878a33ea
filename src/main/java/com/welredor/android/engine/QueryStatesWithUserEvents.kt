/*
 * Pairs a fixed map of query states, captured at construction, with each incoming UserEvents
 * value, so both travel together through an RxJava chain.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.EventFetcher.UserEvents

import io.reactivex.functions.Function

internal class QueryStatesWithUserEvents(private val queryStates: Map<String, QueryState>) :
    Function<UserEvents, Pair<Map<String, QueryState>, UserEvents>> {

    override fun apply(userEvents: UserEvents) = Pair(queryStates, userEvents)
}
