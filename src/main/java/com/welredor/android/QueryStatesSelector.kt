/*
 * Drops the String from a pair of String and query-state map, returning only the map of query
 * states.
 */
package com.welredor.android

import com.welredor.android.engine.model.QueryState

import io.reactivex.functions.Function

internal object QueryStatesSelector : Function<Pair<String, Map<String, QueryState>>, Map<String, QueryState>> {

    override fun apply(t: Pair<String, Map<String, QueryState>>): Map<String, QueryState> = t.second
}
