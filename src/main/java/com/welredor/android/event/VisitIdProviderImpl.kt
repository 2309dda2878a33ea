/*
 * Emits one random UUID string per call, and every subscriber to the same returned Observable gets
 * that same value.
 */
package com.welredor.android.event

import io.reactivex.Observable
import java.util.UUID

internal class VisitIdProviderImpl : VisitIdProvider {

    override fun visitIdObservable(): Observable<String> = Observable
        .just(UUID.randomUUID().toString())
}
