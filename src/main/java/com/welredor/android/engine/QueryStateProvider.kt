package com.welredor.android.engine

import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable

internal interface QueryStateProvider {
    /**
     * The user id and that user's query states.
     */
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
}
