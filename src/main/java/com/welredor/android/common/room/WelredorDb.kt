/*
 * Declares the Room database holding the error, alias, event and metric tables, at schema version
 * 1 with no exported schema. Room generates the implementation behind the abstract DAO getters.
 */
package com.welredor.android.common.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welredor.android.common.room.converters.DateConverter
import com.welredor.android.common.room.converters.MapConverter
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricEntity

/**
 * The SDK's database: one file per project (see Welredor.createDatabase).
 */
@Database(
    entities = [ErrorEntity::class, AliasEntity::class, EventEntity::class, MetricEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * These converters let entity fields of Date and Map types be kept as a Long column and a JSON
 * text column.
 */
@TypeConverters(DateConverter::class, MapConverter::class)
internal abstract class WelredorDb : RoomDatabase() {
    abstract fun errorDao(): ErrorDao
    abstract fun aliasDao(): AliasDao
    abstract fun eventDao(): EventDao
    abstract fun metricDao(): MetricDao
}
