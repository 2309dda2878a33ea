/*
 * Source of the user id that events, sessions and metrics are keyed by.
 */
package com.welredor.android.identify

import io.reactivex.Observable

internal interface UserIdProvider {
    fun userIdObservable(): Observable<String>
}
