package com.welredor.android.common

import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import retrofit2.HttpException

/**
 * An API call the server refused, with the error it sent.
 */
internal class WelredorException(val code: Int, val error: RequestError?, cause: Throwable) :
    Exception("HTTP $code: ${error?.message ?: cause.message}", cause)

/**
 * An HttpException becomes a WelredorException carrying the parsed error body; anything else is
 * kept as it is.
 */
internal fun Throwable.mapToWelredorException(errorAdapter: JsonAdapter<RequestError>): Throwable =
    if (this is HttpException) {
        val error = try {
            response()?.errorBody()?.string()?.let { errorAdapter.fromJson(it) }
        } catch (e: Exception) {
            null
        }
        WelredorException(code(), error, this)
    } else {
        this
    }
