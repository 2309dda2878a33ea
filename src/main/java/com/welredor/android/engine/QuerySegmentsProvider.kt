/*
 * Streams pairs of a string with a list of integer segment ids.
 */
package com.welredor.android.engine

import io.reactivex.Observable

internal interface QuerySegmentsProvider {
    fun querySegmentsObservable(): Observable<Pair<String, List<Int>>>
}
