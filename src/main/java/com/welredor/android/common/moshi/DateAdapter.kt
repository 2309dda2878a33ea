/*
 * Moshi converts Date fields through the two annotated methods, and toDateString is also called
 * directly.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as ISO-8601 UTC text with milliseconds, e.g. 2024-01-31T12:00:00.000Z.
 */
internal object DateAdapter {
    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Setting
     * the zone to UTC makes the literal 'Z' accurate.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun toDateString(date: Date): String = format().format(date)

    @ToJson
    fun toJson(date: Date): String = toDateString(date)

    @FromJson
    fun fromJson(value: String): Date = format().parse(value) ?: throw IllegalArgumentException("Bad date: $value")
}
