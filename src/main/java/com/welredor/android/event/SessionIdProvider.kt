/*
 * Source of the current user's session id, paired with the user id.
 */
package com.welredor.android.event

import io.reactivex.Observable

internal interface SessionIdProvider {
    fun sessionIdObservable(): Observable<UserIdAndSessionId>
}
