/*
 * Given a script string, builds a Single that gathers the current user and session along with that
 * user's processed events, the third-party data, lookalike data, online status and event cache
 * limit, then zips them through ScriptChangesZipper. Each source contributes only its first value,
 * so the result is a snapshot taken when the Single is subscribed.
 */
package com.welredor.android.engine

import arrow.core.Tuple7

import com.welredor.android.engine.model.Event
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.network.NetworkConnectivityProvider

import io.reactivex.Single
import io.reactivex.functions.Function

internal class ScriptChangesLoader(private val manager: EngineStateManager) :
    Function<String, Single<Tuple7<String, UserIdAndSessionId, List<Event>, Map<String, List<String>>, LookalikeData, Boolean, Int>>> {

    override fun apply(script: String): Single<
            Tuple7<
                    String,
                    UserIdAndSessionId,
                    List<Event>,
                    Map<String, List<String>>,
                    LookalikeData,
                    Boolean,
                    Int
                    >
            > {
        // Events are queried only after the session observable yields, because the query needs its
        // user id, and each processed record is then mapped to an Event.
        val sessionIdAndEvents =
            manager.sessionIdProvider.sessionIdObservable()
                .firstOrError()
                .flatMap { userIdAndSessionId ->
                    manager.eventDao.processedEventsForUser(userIdAndSessionId.userId)
                        .map { processed -> with(manager) { processed.map { it.mapProcessedToEvent() } } }
                        .map { events -> Pair(userIdAndSessionId, events) }
                }

        val thirdPartyData = manager.thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError()
        val lookalikeData = manager.lookalikeProvider.lookalikeData().firstOrError()
        // Every status other than NOT_CONNECTED counts as online.
        val isOnline = manager.networkConnectivityProvider.getObservable()
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .firstOrError()
        val maxCachedEvents = manager.configProvider.configuration.map { it.eventsCacheSizeLimit }.firstOrError()
        // zip waits for all five Singles, and an error from any one of them fails the whole
        // result.
        return Single.zip(
            sessionIdAndEvents,
            thirdPartyData,
            lookalikeData,
            isOnline,
            maxCachedEvents,
            ScriptChangesZipper(script)
        )
    }
}
