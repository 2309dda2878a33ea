/*
 * Compares each user's segment sets as the engine reports them and stores the differences as
 * entered and exited events. process keeps the last pair seen per subscription. record stamps the
 * changes with the first session, visit id and configuration available, then inserts them in one
 * call.
 */
package com.welredor.android.thirdparty

import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.VisitIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.rxkotlin.Singles
import java.util.Date

/**
 * Each segment the user enters or leaves becomes a (processed) event, which is published, so the
 * API can match the user's first-party segments with third-party data.
 */
internal class ThirdPartyDataEventProcessorImpl(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProvider,
    private val visitIdProvider: VisitIdProvider,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter
) : ThirdPartyDataEventProcessor {

    /**
     * Deferred so each subscription starts its own last from the given pair instead of sharing
     * one.
     */
    override fun process(userIdAndSegments: Pair<String, Set<String>>, engine: QueryStateProvider): Completable =
        Completable.defer {
            var last = userIdAndSegments
            // concatMapCompletable handles one emission at a time, so last is read and written in
            // order. A user id other than the last one counts as having no previous segments:
            // after ("u1", {a, b}), ("u1", {b, c}) enters c and exits a, while ("u2", {b}) only
            // enters b.
            engine.queryStatesObservable
                .map { (userId, queryStates) -> userId to queryStates.segments() }
                .concatMapCompletable { current ->
                    val previous = last.takeIf { it.first == current.first }?.second.orEmpty()
                    // Updated before recording, so a failed insert is not retried on the next
                    // emission.
                    last = current
                    val changes = (current.second - previous).map { EVENT_SEGMENT_ENTERED to it } +
                        (previous - current.second).map { EVENT_SEGMENT_EXITED to it }
                    // An emission with no change writes nothing.
                    if (changes.isEmpty()) Completable.complete() else record(current.first, changes)
                }
        }

    /**
     * Errors while reading the ids or inserting are reported and swallowed, so the segment stream
     * keeps running.
     */
    private fun record(userId: String, changes: List<Pair<String, String>>): Completable =
        Singles.zip(
            sessionIdProvider.sessionIdObservable().firstOrError(),
            visitIdProvider.visitIdObservable().firstOrError(),
            configProvider.configuration.firstOrError()
        )
            .flatMapCompletable { (session, visitId, config) ->
                Completable.fromAction {
                    // One timestamp for all changes of this emission; entered events come before
                    // exited ones.
                    val time = Date()
                    // Each event is stored already processed, and the configured events cache size
                    // limit is passed as the first argument.
                    eventDao.insertEvents(config.eventsCacheSizeLimit, *changes.map { (name, segment) ->
                        EventEntity(
                            name = name,
                            properties = mapOf(PROPERTY_SEGMENT to segment),
                            userId = userId,
                            sessionId = session.sessionId,
                            visitId = visitId,
                            time = time,
                            domain = clientContextProvider.domain(),
                            url = clientContextProvider.url(),
                            referrer = clientContextProvider.referrer(),
                            title = clientContextProvider.title(),
                            processed = true
                        )
                    }.toTypedArray())
                }
            }
            .doOnError { errorReporter.report("Unable to record segment changes of $userId", it) }
            .onErrorComplete()

    companion object {
        const val EVENT_SEGMENT_ENTERED = "segment_entered"
        const val EVENT_SEGMENT_EXITED = "segment_exited"
        const val PROPERTY_SEGMENT = "segment"
    }
}
