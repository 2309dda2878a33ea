package com.welredor.android.thirdparty

import io.reactivex.Completable
import io.reactivex.Observable

internal interface ThirdPartyDataProcessor {
    fun thirdPartyDataObservable(): Observable<Map<String, List<String>>>

    /**
     * Fetches the third-party data again whenever the stored aliases change.
     */
    fun process(): Completable
}
