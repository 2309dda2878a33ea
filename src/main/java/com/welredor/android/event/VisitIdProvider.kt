/*
 * Supplies visit identifiers as an Observable stream of strings.
 */
package com.welredor.android.event

import io.reactivex.Observable

internal interface VisitIdProvider {
    fun visitIdObservable(): Observable<String>
}
