/*
 * Flattens six zipped inputs, plus the user and session captured at construction, into a nine-part
 * tuple. The Triple in the second input is split apart: query states and user events fill the
 * third and fourth slots, and its string-and-segments pair goes to the seventh, after the
 * third-party and lookalike data.
 */
package com.welredor.android.engine

import arrow.core.Tuple9

import com.welredor.android.engine.model.QueryState
import com.welredor.android.event.EventFetcher.UserEvents
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.lookalike.api.model.LookalikeData

import io.reactivex.functions.Function6

internal class InitializeEngineZipper(private val userIdAndSessionId: UserIdAndSessionId) :
    Function6<String,
        Triple<Map<String, QueryState>, UserEvents, Pair<String, Set<String>>>,
        Map<String, List<String>>,
        LookalikeData,
        Boolean,
        Int,
        Tuple9<String,
                UserIdAndSessionId,
                Map<String, QueryState>,
                UserEvents,
                Map<String, List<String>>,
                LookalikeData,
                Pair<String, Set<String>>,
                Boolean,
                Int>> {

    /**
     * t1 stays first and the captured user and session always sit second, while t5 and t6 close
     * the tuple.
     */
    override fun apply(
        t1: String,
        t2: Triple<Map<String, QueryState>, UserEvents, Pair<String, Set<String>>>,
        t3: Map<String, List<String>>,
        t4: LookalikeData,
        t5: Boolean,
        t6: Int
    ) = Tuple9(
        t1,
        userIdAndSessionId,
        t2.first,
        t2.second,
        t3,
        t4,
        t2.third,
        t5,
        t6
    )
}
