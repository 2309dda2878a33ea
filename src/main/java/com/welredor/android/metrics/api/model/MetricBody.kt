/*
 * One metric as posted to the metrics endpoint, with nullable user, domain and timestamp text.
 */
package com.welredor.android.metrics.api.model

@Suppress("ConstructorParameterNaming")
internal data class MetricBody(
    val name: String,
    val value: Double,
    val user_id: String?,
    val domain: String?,
    val created_at: String?
)
