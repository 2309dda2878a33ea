/*
 * Builds an Rx transformer that turns each incoming engine into a fully loaded one. For every
 * engine it takes the first session and user id, then zips the first value of the script, the
 * user's events and query states (with their segment state), third-party data, lookalike data,
 * connectivity and the event cache limit. Once on the engine's own scheduler it loads all of this
 * into the engine, records timing, memory and size metrics, and persists events and the latest
 * fetched event time. It then moves back to the io scheduler and emits the engine with the data
 * later stages need.
 */
package com.welredor.android.engine

import arrow.core.Tuple4
import arrow.core.Tuple9
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.Metric
import com.welredor.android.network.NetworkConnectivityProvider
import io.reactivex.ObservableTransformer
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers

/**
 * Holds the engine start-up pipeline, which pulls from several providers and writes to the event
 * store.
 */
internal class EngineStateManager {

    // Loads everything the engine needs, hands it to the engine and emits the data used afterwards
    private fun initializeEngine() =
        ObservableTransformer<Engine, Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> { upstream ->
            upstream.flatMapSingle { engine ->
                sessionIdProvider.sessionIdObservable().firstOrError().flatMap { userIdAndSessionId ->
                    Singles.zip(
                        scriptProvider.script.firstOrError(),
                        getEventsAndQueryStatesForUser(userIdAndSessionId.userId).doOnSuccess(EventsAndQueryStatesConsumer(userIdAndSessionId)).flatMap { queryStateAndEvent ->
                            segmentEventProcessor.segmentStateObservable().firstOrError().map { segmentsProvider ->
                                Triple(queryStateAndEvent.first, queryStateAndEvent.second, segmentsProvider)
                            }
                        },
                        thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                        lookalikeProvider.lookalikeData().firstOrError(),
                        networkConnectivityProvider.observable.firstOrError().map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED },
                        configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit }
                    ) { script, (queryState, eventsAndPersist, segmentProvider), thirdPartyData, lookalike, isOnline, cacheLimit ->
                        Tuple9(script, userIdAndSessionId, queryState, eventsAndPersist, thirdPartyData, lookalike, segmentProvider, isOnline, cacheLimit)
                    }
                        .observeOn(engine.engineScheduler())
                        .doOnSuccess { (script, sessionAndUser, queryState, eventsAndPersist, thirdPartyData, lookalike, segmentProvider, isOnline, cacheLimit) ->
                            metricTracker.trackTime(
                                {
                                    // Runs inside trackTime so the whole load is timed. Cached
                                    // events are converted from their processed form, while
                                    // unprocessed events are stamped with the current user and
                                    // session ids. Only the second part of the segment pair is
                                    // passed in.
                                    engine.updateScript(
                                        sessionAndUser.userId,
                                        sessionAndUser.sessionId,
                                        script,
                                        queryState,
                                        eventsAndPersist.cached.map { it.mapProcessedToEvent() },
                                        eventsAndPersist.unprocessed.map { it.mapUnprocessedToEvent(sessionAndUser.userId, sessionAndUser.sessionId) },
                                        thirdPartyData,
                                        segmentProvider.second,
                                        lookalike,
                                        cacheLimit
                                    )
                                },
                                {
                                    // Turns the measured duration into the initialisation-time
                                    // metric.
                                    Metric.initialisationTime(it)
                                }
                            )

                            // Memory is sampled after the script load, so it includes the engine's
                            // new state.
                            metricTracker.trackMemory()
                            // The online flag is true for any connectivity status other than
                            // NOT_CONNECTED.
                            metricTracker.trackMetric(Metric.initialisation(isOnline))
                            trackQueryStateSize()

                            // Cached events are written back only when the loaded data asks for
                            // it.
                            if (eventsAndPersist.persistCachedEvents) {
                                eventDao.insertEvents(cacheLimit, *eventsAndPersist.cached.toTypedArray())
                            }
                            // Unprocessed events are always stored, capped by the configured cache
                            // size limit.
                            eventDao.insertEvents(cacheLimit, *eventsAndPersist.unprocessed.toTypedArray())
                            // Saved per user after the inserts, marking how far fetched events
                            // have been handled.
                            latestFetchedEventTimeRepository.setLatestEventTime(
                                sessionAndUser.userId,
                                eventsAndPersist.latestFetchedEventTime
                            )
                        }
                }
                    .observeOn(Schedulers.io())
                    .map { (_, _, _, _, thirdPartyData, lookalike, segmentProvider) ->
                        Tuple4(engine, thirdPartyData, lookalike, segmentProvider)
                    }
            }
        }
}
