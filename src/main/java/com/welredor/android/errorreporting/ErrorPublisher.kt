/*
 * Sends stored error records to the error API while the device has a connection. publish starts
 * doPublishErrors each time connectivity turns on and cancels it when connectivity turns off. Each
 * batch from the dao is sent one record at a time through publishError. A record is marked
 * reported after a successful send or a 4xx response. Any other failure is dropped without
 * stopping the remaining records.
 */
package com.welredor.android.errorreporting

import android.database.sqlite.SQLiteBlobTooBigException

import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.api.model.ReportErrorBody
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable

import java.util.Collections

import retrofit2.HttpException

internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * distinctUntilChanged restarts publishing only when the flag actually flips.
     * switchMapCompletable disposes the running inner Completable, so going offline cancels
     * pending sends.
     */
    internal fun publish(): Completable = networkConnectivityProvider
        .observable
        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
        .distinctUntilChanged()
        .switchMapCompletable {
            when (it) {
                false -> Completable.never()
                true -> doPublishErrors()
            }
        }

    private fun doPublishErrors(): Completable {
        // A new set is made for each connected period. filter keeps only ids that add() newly
        // inserts, so a record the dao emits again while its request is pending is skipped.
        // doFinally frees the id afterwards.
        val inFlight = Collections.synchronizedSet(HashSet<Any?>())
        return dao.unpublishedErrors()
            .doOnError {
                // Rows too big to read are dropped by clearing the table
                if (it is SQLiteBlobTooBigException) {
                    // This runs before onErrorResumeNext, so the table is cleared before the
                    // stream ends empty.
                    dao.deleteAllErrors()
                }
            }
            .onErrorResumeNext { e: Throwable ->
                if (e is SQLiteBlobTooBigException) {
                    Flowable.empty<List<ErrorEntity>>()
                } else {
                    Flowable.error<List<ErrorEntity>>(e)
                }
            }
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish errors")
            .flatMapCompletable { errors ->
                Observable.fromIterable(errors.filter { inFlight.add(it.id) })
                    .flatMapCompletable { error ->
                        publishError(error).doFinally { inFlight.remove(error.id) }
                    }
            }
    }

    /**
     * toSingleDefault gives retryWhenConnected a typed stream, and ignoreElement turns it back
     * into a Completable. onErrorComplete keeps one failed record from failing the whole batch.
     */
    @Suppress("SwallowedException")
    fun publishError(error: ErrorEntity): Completable =
        api.reportError(error.toReportErrorBody())
            .toSingleDefault(true)
            .compose(
                networkErrorHandler.retryWhenConnected<Boolean>()
            )
            .ignoreElement()
            .doOnError {
                // A 4xx response also marks the error as reported
                if (it is HttpException && it.code() in 400..499) {
                    // The range is inclusive, so 404 is marked reported and 500 is not.
                    dao.setReported(error.id)
                }
            }
            .doOnComplete {
                dao.setReported(error.id)
            }
            .onErrorComplete()

    private fun ErrorEntity.toReportErrorBody() = ReportErrorBody(
        user_id = userId,
        domain = domain,
        url = url,
        referrer = referrer,
        error_message = errorMessage,
        stack_trace = stackTrace,
        additional_details = additionalDetails,
        user_agent = userAgent,
    )
}
