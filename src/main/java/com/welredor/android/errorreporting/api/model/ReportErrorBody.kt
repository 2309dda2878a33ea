/*
 * The JSON body of one error report. The snake_case property names are the field names Moshi
 * writes.
 */
package com.welredor.android.errorreporting.api.model

@Suppress("ConstructorParameterNaming")
internal data class ReportErrorBody(
    val user_id: String?,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val error_message: String,
    val stack_trace: String?,
    val additional_details: String?,
    val user_agent: String
)
