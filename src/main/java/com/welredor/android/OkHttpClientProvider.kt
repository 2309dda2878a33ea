/*
 * Builds the SDK's HTTP client with a 1 MiB response cache in the app cache directory, a
 * header-adding interceptor on every call and a network interceptor reporting to the metric
 * tracker, before logging is added.
 */
package com.welredor.android

import com.welredor.android.common.LoggerImpl
import com.welredor.android.metrics.MetricInterceptor
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

internal class OkHttpClientProvider(private val welredor: Welredor) : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .cache(
                Cache(
                    welredor.context.cacheDir,
                    1024 * 1024L
                )
            )
            .addInterceptor(::addRequiredHeaders)
            .addNetworkInterceptor(MetricInterceptor(welredor.metricTracker))

        return builder.addLoggingInterceptor().build()
    }

    /**
     * Runs as an application interceptor, so the API key, platform, application id, version and
     * JSON content-type headers are added once before cache and network stages see the request.
     */
    private fun addRequiredHeaders(chain: Interceptor.Chain): Response {
        val newRequest = chain.request()
            .newBuilder()
            .addHeader(
                "X-API-Key",
                welredor.apiKey
            )
            .addHeader(
                "X-Platform",
                "android"
            )
            .addHeader(
                "X-Application-Id",
                welredor.context.packageName ?: ""
            )
            .addHeader(
                "X-Version",
                "1.1.0 (15)"
            )
            .addHeader(
                "Content-Type",
                "application/json"
            )
            .build()

        return chain.proceed(newRequest)
    }
}

/**
 * In debug builds, logs each request the SDK makes.
 */
internal fun OkHttpClient.Builder.addLoggingInterceptor(): OkHttpClient.Builder =
    if (BuildConfig.DEBUG) {
        addInterceptor { chain -> chain.proceed(chain.request()).also { LoggerImpl.d("${chain.request().method()} ${chain.request().url()}: ${it.code()}") } }
    } else {
        this
    }
