package com.welredor.android.event

import com.welredor.android.event.db.EventDao
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Drops the handled events of other users than the current one.
 */
internal class EventPurger(
    private val userIdProvider: UserIdProvider,
    private val eventDao: EventDao
) {
    fun monitor(): Completable = userIdProvider.userIdObservable()
        .observeOn(Schedulers.io())
        .doOnNext { eventDao.deleteEventsNotForUser(it) }
        .ignoreElements()
}
