package com.welredor.android.common.model

/**
 * The API's error body.
 */
internal data class RequestError(val code: Int? = null, val message: String? = null)
