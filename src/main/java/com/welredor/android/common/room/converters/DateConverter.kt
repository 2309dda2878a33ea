package com.welredor.android.common.room.converters

import androidx.room.TypeConverter
import java.util.Date

/**
 * Dates are stored as milliseconds since the epoch.
 */
internal object DateConverter {
    @JvmStatic
    @TypeConverter
    fun dateToTimestamp(date: Date): Long = date.time

    @JvmStatic
    @TypeConverter
    fun fromTimestamp(value: Long): Date = Date(value)
}
