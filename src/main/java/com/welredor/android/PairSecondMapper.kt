/*
 * RxJava mapper that takes a pair of a string and a query-state map and returns only the map.
 */
package com.welredor.android

import com.welredor.android.engine.model.QueryState
import io.reactivex.functions.Function

internal object PairSecondMapper : Function<Pair<String, Map<String, QueryState>>, Map<String, QueryState>> {
    override fun apply(it: Pair<String, Map<String, QueryState>>) = it.second
}
