package com.welredor.android.config.api.model

/**
 * The project's configuration, served by the CDN.
 */
internal data class SdkConfiguration(
    val minimumVersion: Int,
    val eventsCacheSizeLimit: Int,
    val errorQuotaLimit: Int,
    val errorQuotaPeriodInSeconds: Long,
    val sessionTimeoutInSeconds: Long,
    val metricsSamplePercentage: Int
)
