/*
 * Retrofit interface that posts one error report body and completes without a value.
 */
package com.welredor.android.errorreporting.api

import com.welredor.android.errorreporting.api.model.ReportErrorBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ErrorApi {
    @POST("errors")
    fun reportError(@Body body: ReportErrorBody): Completable
}
