/*
 * Converts property maps to and from JSON text for Room.
 */
package com.welredor.android.common.room.converters

import androidx.room.TypeConverter
import com.welredor.android.common.moshi.ObjectAdapterFactory
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Property maps (event and alias properties) are stored as JSON text.
 */
@JvmSuppressWildcards
internal object MapConverter {
    /**
     * Uses its own Moshi with ObjectAdapterFactory, so whole numbers come back as Long:
     * {"count":3} reads as 3L, not 3.0.
     */
    private val adapter: JsonAdapter<Map<String, Any?>> = Moshi.Builder().add(ObjectAdapterFactory).build()
        .adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    @JvmStatic
    @TypeConverter
    fun mapToJson(map: Map<String, Any?>): String = adapter.toJson(map)

    @JvmStatic
    @TypeConverter
    fun jsonToMap(json: String): Map<String, Any?> = adapter.fromJson(json) ?: emptyMap()
}
