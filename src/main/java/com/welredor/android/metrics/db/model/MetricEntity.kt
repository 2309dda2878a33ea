/*
 * One row of the metrics table; an id of 0 lets Room assign the key on insert, and rows start
 * unpublished.
 */
package com.welredor.android.metrics.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "metrics")
internal data class MetricEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val value: Double,
    val time: Date,
    val userId: String?,
    val domain: String?,
    val published: Boolean = false
)
