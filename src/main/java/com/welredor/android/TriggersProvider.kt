/*
 * Registers callbacks for reaction query ids, segment ids or one query's result; each returned
 * TriggerAction stops its callback when closed.
 */
package com.welredor.android

import com.welredor.android.internal.Method

interface TriggersProvider {
    fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction

    fun querySegments(callback: Method<List<Int>>): TriggerAction

    fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction

    fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction
}
