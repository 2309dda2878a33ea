package com.welredor.android.thirdparty

import com.welredor.android.engine.QueryStateProvider
import io.reactivex.Completable

internal interface ThirdPartyDataEventProcessor {
    /**
     * Records the engine's segment changes since `userIdAndSegments` as events.
     */
    fun process(userIdAndSegments: Pair<String, Set<String>>, engine: QueryStateProvider): Completable
}
