/*
 * Wraps a Single so that network and server failures are retried, each retry waiting for
 * connectivity and then for a doubling delay.
 */
package com.welredor.android.network

import com.welredor.android.common.Logger
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.JsonAdapter
import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class NetworkErrorHandlerImpl(
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val requestErrorAdapter: JsonAdapter<RequestError>,
    private val logger: Logger,
    private val errorReporter: ErrorReporter,
    private val retryBaseTimeInMs: Long
) : NetworkErrorHandler {

    /**
     * Only I/O failures and HTTP 5xx are retried; 4xx and any other exception fail at once.
     */
    private fun isRetryable(t: Throwable) = t is IOException || (t is HttpException && t.code() >= 500)

    /**
     * Delays double from retryBaseTimeInMs; after MAX_RETRIES the error is passed on. A refused
     * request (4xx) is passed on at once.
     */
    override fun <T> retryWhenConnected(): SingleTransformer<T, T> = SingleTransformer { upstream ->
        upstream.retryWhen { errors ->
            errors.zipWith(Flowable.range(1, MAX_RETRIES + 1)) { error, attempt -> error to attempt }
                .flatMap { (error, attempt) ->
                    if (!isRetryable(error) || attempt > MAX_RETRIES) {
                        // Upstream error n is paired with attempt n. A non-retryable error is
                        // logged as refused, while a retryable error past MAX_RETRIES (attempt 6)
                        // ends the retries without a log line.
                        if (!isRetryable(error)) logger.w("Request refused", error.mapToWelredorException(requestErrorAdapter))
                        Flowable.error<Any>(error)
                    } else {
                        logger.d("Retrying request ($attempt)", error)
                        // Waits for the first CONNECTED, which the provider above emits at
                        // subscribe time if already connected, then for base times 2^(attempt-1):
                        // with a 1000 ms base, 1, 2, 4, 8 and 16 s. The emission resubscribes
                        // upstream.
                        networkConnectivityProvider.observable
                            .filter { it == NetworkConnectivityProvider.Status.CONNECTED }
                            .firstOrError()
                            .delay(retryBaseTimeInMs * (1L shl (attempt - 1)), TimeUnit.MILLISECONDS)
                            .toFlowable()
                    }
                }
        }
    }

    companion object {
        private const val MAX_RETRIES = 5
    }
}
