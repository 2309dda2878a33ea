/*
 * Schedules welredor.disposables.clear() on the io scheduler and logs any failure. It adds that
 * subscription to the same disposables set and returns the result of that add.
 */
package com.welredor.android

import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

internal class CloseTask(private val welredor: Welredor) : () -> Boolean {

    override fun invoke(): Boolean =
        welredor.disposables.add(Completable
            .fromCallable { welredor.disposables.clear() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { welredor.logger.e("Error closing welredor", it) })
        )
}
