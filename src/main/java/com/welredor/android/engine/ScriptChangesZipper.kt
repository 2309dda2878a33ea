/*
 * Merges five separately loaded inputs into one seven-part tuple and puts the script captured at
 * construction in front, so a single value carries everything a script update needs downstream.
 */
package com.welredor.android.engine

import arrow.core.Tuple7

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.lookalike.api.model.LookalikeData

import io.reactivex.functions.Function5

internal class ScriptChangesZipper(val script: String) :
    Function5<Pair<UserIdAndSessionId, List<Event>>,
            Map<String, List<String>>,
            LookalikeData,
            Boolean,
            Int,
            Tuple7<String,
                    UserIdAndSessionId,
                    List<Event>,
                    Map<String, List<String>>,
                    LookalikeData,
                    Boolean,
                    Int>> {

    /**
     * The pair in t1 is split so the user and session come second and the events third, while t2
     * to t5 keep their order after them.
     */
    override fun apply(
        t1: Pair<UserIdAndSessionId, List<Event>>,
        t2: Map<String, List<String>>,
        t3: LookalikeData,
        t4: Boolean,
        t5: Int
    ) = Tuple7(script, t1.first, t1.second, t2, t3, t4, t5)
}
