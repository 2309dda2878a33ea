/*
 * Stores reported errors in the local errors table, under a rolling quota. report first skips HTTP
 * exceptions. It then waits for the first user id and the first configuration and works out the
 * start of the quota window from currentTimeFunc. It counts stored errors newer than that start
 * through ErrorDao and inserts a new unpublished ErrorEntity only while that count is below the
 * limit. After that it deletes rows older than the window start, and any failure is logged instead
 * of thrown.
 */
package com.welredor.android.errorreporting

import com.welredor.android.common.Logger
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.identify.UserIdProvider
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date

internal class ErrorReporterImpl(
    private val configProvider: ConfigProvider,
    private val dao: ErrorDao,
    private val userIdProvider: UserIdProvider,
    private val userAgentProvider: UserAgentProvider,
    private val clientContext: ClientContextProvider,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    companion object {
        /**
         * Caps the stored error message at this many characters through take; shorter messages are
         * kept whole.
         */
        private const val MAX_SIZE = 10240
    }

    /**
     * Prints the full stack trace as printStackTrace writes it, causes included, into an in-memory
     * buffer and decodes that buffer as UTF-8.
     */
    private fun stackTraceToString(throwable: Throwable): String {
        val stream = ByteArrayOutputStream()
        throwable.printStackTrace(PrintStream(stream))

        return stream.toString("UTF-8")
    }

    override fun report(
        message: String,
        throwable: Throwable?
    ) {
        if (throwable is HttpException) {
            // HttpExceptions are not reported.
            return
        }

        // This catch covers only exceptions thrown while building and subscribing the chain;
        // errors emitted inside the stream go to the onError handler below.
        try {
            // zip pairs the first user id with the first configuration; if either source ends
            // empty, firstOrError emits an error and nothing is stored. Example: a period of 3600
            // seconds at time 10,000,000 ms gives a window start of 6,400,000 ms.
            Singles.zip(
                userIdProvider.userIdObservable().firstOrError(),
                configProvider.configuration.firstOrError()
            )
                .flatMapCompletable { (userId, config) ->
                    val dropBefore = Date(currentTimeFunc() - (config.errorQuotaPeriodInSeconds * 1000L))

                    // Record only while the number of errors within the quota period is below the quota limit.
                    dao.countErrors(dropBefore)
                        .firstOrError()
                        .doOnSuccess { count ->
                            if (count < config.errorQuotaLimit) {
                                // The insert's returned row id is ignored. Example: with a limit
                                // of 50 and 50 rows already in the window, no row is inserted but
                                // old rows are still dropped.
                                dao.reportError(
                                    ErrorEntity(
                                        time = Date(currentTimeFunc()),
                                        published = false,
                                        userId = userId,
                                        domain = clientContext.domain(),
                                        url = clientContext.url(),
                                        referrer = clientContext.referrer(),
                                        errorMessage = message.take(MAX_SIZE),
                                        stackTrace = throwable?.let { stackTraceToString(it) },
                                        additionalDetails = "Android SDK v1.1.0 (15)",
                                        userAgent = userAgentProvider.userAgent
                                    )
                                )
                            }

                            // Clear records older than the quota period from the on-device db.
                            dao.dropErrors(dropBefore)
                        }
                        .ignoreElement()
                }
                .subscribeBy(
                    onError = {
                        logger.e("Could not report error", it)
                    },
                    onComplete = {
                    }
                )
        } catch (t: Throwable) {
            // Setup failures are only logged, so the caller gets no exception from this block.
            logger.e("Unhandled exception starting reporting error", t)
        }
    }
}
