package com.welredor.android.event.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A tracked (or fetched) event. processed: fed to the engine; published: sent to the API.
 */
@JvmSuppressWildcards
@Entity(tableName = "events")
internal data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val properties: Map<String, Any?>,
    val userId: String?,
    val sessionId: String?,
    val visitId: String? = null,
    val time: Date,
    val domain: String? = null,
    val url: String? = null,
    val referrer: String? = null,
    val title: String? = null,
    val country: String? = null,
    val processed: Boolean = false,
    val published: Boolean = false
)
