package com.welredor.android.identify.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One alias per tag. welredorId is the user id the API resolved the alias to (empty until sent);
 * propertiesStale marks properties not yet sent.
 */
@JvmSuppressWildcards
@Entity(tableName = "aliases")
internal data class AliasEntity(
    @PrimaryKey val tag: String,
    val identity: String?,
    val welredorId: String = "",
    val properties: Map<String, Any>,
    val sent: Boolean = false,
    val propertiesStale: Boolean
)
