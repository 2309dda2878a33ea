/*
 * One row of the errors table; an id of 0 lets Room generate the key on insert, and published
 * stays false until setReported flags the row.
 */
package com.welredor.android.errorreporting.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "errors")
internal data class ErrorEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Date,
    val published: Boolean,
    val userId: String?,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val errorMessage: String,
    val stackTrace: String?,
    val additionalDetails: String?,
    val userAgent: String
)
