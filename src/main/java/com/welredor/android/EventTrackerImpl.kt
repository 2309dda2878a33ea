/*
 * Queues tracked events on a serialized subject and, while tracking() is subscribed, stores them
 * one at a time on the io scheduler. Each stored event is stamped with the current session's user
 * and session ids and the geo country, and the configured cache size limit is passed along with
 * the insert. A PublishSubject does not replay, so events tracked while nothing subscribes to
 * tracking() are dropped.
 */
package com.welredor.android

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.GeoInformationProvider
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date

/**
 * Stores each tracked event, in order, with the current user, session, page context and geo
 * information; EventProcessor feeds it to the engine and EventPublisher sends it.
 */
internal class EventTrackerImpl(
    private val sessionIdProvider: SessionIdProvider,
    private val geoInformationProvider: GeoInformationProvider,
    private val eventDao: EventDao,
    private val configProvider: ConfigProvider,
    private val clientContextProvider: ClientContextProvider,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : EventTracker {

    /**
     * Serialized so that track can be called from several threads without breaking the subject's
     * one-at-a-time emission rule.
     */
    private val events = PublishSubject.create<EventEntity>().toSerialized()

    override fun track(eventName: String) = track(eventName, null)

    /**
     * The page context is taken when the event is tracked; user, session and geo when it is stored.
     */
    override fun track(eventName: String, properties: EventProperties?) {
        logger.d("Track $eventName $properties")
        events.onNext(
            EventEntity(
                name = eventName,
                properties = properties?.toMap().orEmpty(),
                userId = null,
                sessionId = null,
                time = Date(),
                domain = clientContextProvider.domain(),
                url = clientContextProvider.url(),
                referrer = clientContextProvider.referrer(),
                title = clientContextProvider.title()
            )
        )
    }

    /**
     * concatMap keeps events in tracking order, because each insert starts only after the previous
     * one completes. firstOrError takes the session's and the config's current values. A failed
     * lookup or insert is reported and turned into completion, so one bad event does not end the
     * stream.
     */
    fun tracking(): Completable = events
        .observeOn(Schedulers.io())
        .concatMapCompletable { event ->
            Singles.zip(
                sessionIdProvider.sessionIdObservable().firstOrError(),
                geoInformationProvider.geoInformation(),
                configProvider.configuration.firstOrError()
            ) { session, geo, config ->
                eventDao.insertEvents(
                    config.eventsCacheSizeLimit,
                    event.copy(userId = session.userId, sessionId = session.sessionId, country = geo.country)
                )
            }
                .ignoreElement()
                .doOnError { errorReporter.report("Unable to store event ${event.name}", it) }
                .onErrorComplete()
        }
}
