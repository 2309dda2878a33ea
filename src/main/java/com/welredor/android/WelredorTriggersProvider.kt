/*
 * Public entry point that passes each reaction, segment and trigger query, with its callback,
 * unchanged to the Welredor instance's internal triggers provider.
 */
package com.welredor.android

import com.welredor.android.internal.Method
import com.welredor.android.metrics.ApiFunction

/**
 * Each TriggersProvider method is tracked with trackApiCall, and the TriggerAction
 * it returns is wrapped in a WrappedTriggerAction.
 */
class WelredorTriggersProvider(private val welredor: Welredor) : TriggersProvider {
    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.QUERY_REACTIONS) {
            // WrappedTriggerAction is an inner class of Welredor, so it is built on that instance
            // and receives the inner call as a lambda, not its result.
            welredor.WrappedTriggerAction { welredor.triggersProviderImpl.queryReactions(reaction, callback) }
        }

    override fun querySegments(callback: Method<List<Int>>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.QUERY_SEGMENTS) {
            welredor.WrappedTriggerAction { welredor.triggersProviderImpl.querySegments(callback) }
        }

    /**
     * T only links the callback to the inner call; whatever T is, the caller gets a plain
     * TriggerAction.
     */
    override fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.TRIGGER_ACTION) {
            welredor.WrappedTriggerAction { welredor.triggersProviderImpl.triggerAction(queryId, callback) }
        }

    /**
     * Same path as triggerAction, with the callback typed to take a string-keyed map.
     */
    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
        welredor.metricTracker.trackApiCall(ApiFunction.TRIGGER_ACTION_MAP) {
            welredor.WrappedTriggerAction { welredor.triggersProviderImpl.triggerActionMap(queryId, callback) }
        }
}
