package com.welredor.android.common

import io.reactivex.Flowable

/**
 * Logs the message (verbose) with each item.
 */
internal fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> =
    doOnNext { logger.v("$message: $it") }
