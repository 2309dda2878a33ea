/*
 * Stream of lookalike model data, updated as new data arrives.
 */
package com.welredor.android.lookalike

import com.welredor.android.lookalike.api.model.LookalikeData
import io.reactivex.Observable

internal interface LookalikeDataProvider {
    fun lookalikeData(): Observable<LookalikeData>
}
