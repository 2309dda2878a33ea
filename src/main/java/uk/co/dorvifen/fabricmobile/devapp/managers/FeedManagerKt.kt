@file:JvmName("FeedManagerKt")

package uk.co.dorvifen.fabricmobile.devapp.managers

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null-safe getter for JSONObjects to easily handle missing JSONObject keys. Returns null if the key does not exist or if
 * the content of the key provided returns as null.
 *
 * @param [field] the JSONObject key to query
 * @return the optional JSONObject value, or null
 */
fun JSONObject.getArrayOrNull(field: String): JSONArray? {
    return when {
        !this.has(field) -> null
        this.isNull(field) -> null
        else -> this.getJSONArray(field)
    }
}

/**
 * Null-safe getter for JSONObjects to easily handle missing JSONObject keys. Returns null if the key does not exist or if
 * the content of the key provided returns as null.
 *
 * @param [field] the JSONObject key to query
 * @return the optional JSONObject value, or null
 */
fun JSONObject.getBooleanOrNull(field: String): Boolean? {
    return when {
        !this.has(field) -> null
        this.isNull(field) -> null
        else -> this.getBoolean(field)
    }
}

/**
 * Null-safe getter for JSONObjects to easily handle missing JSONObject keys. Returns null if the key does not exist or if
 * the content of the key provided returns as null.
 *
 * @param [field] the JSONObject key to query
 * @return the optional JSONObject value, or null
 */
fun JSONObject.getIntOrNull(field: String): Int? {
    return when {
        !this.has(field) -> null
        this.isNull(field) -> null
        else -> this.getInt(field)
    }
}

/**
 * Null-safe getter for JSONObjects to easily handle missing JSONObject keys. Returns null if the key does not exist or if
 * the content of the key provided returns as null.
 *
 * @param [field] the JSONObject key to query
 * @return the optional JSONObject value, or null
 */
fun JSONObject.getLongOrNull(field: String): Long? {
    return when {
        !this.has(field) -> null
        this.isNull(field) -> null
        else -> this.getLong(field)
    }
}

/**
 * Null-safe getter for JSONObjects to easily handle missing JSONObject keys. Returns null if the key does not exist or if
 * the content of the key provided returns as null.
 *
 * @param [field] the JSONObject key to query
 * @return the optional JSONObject value, or null
 */
fun JSONObject.getStringOrNull(field: String): String? {
    return when {
        !this.has(field) -> null
        this.isNull(field) -> null
        else -> this.getString(field)
    }
}

@JvmName("getArrayOrNullOf")
fun getArrayOrNull(j: JSONObject, field: String): JSONArray? = j.getArrayOrNull(field)

@JvmName("getBooleanOrNullOf")
fun getBooleanOrNull(j: JSONObject, field: String): Boolean? = j.getBooleanOrNull(field)

@JvmName("getIntOrNullOf")
fun getIntOrNull(j: JSONObject, field: String): Int? = j.getIntOrNull(field)

@JvmName("getLongOrNullOf")
fun getLongOrNull(j: JSONObject, field: String): Long? = j.getLongOrNull(field)

@JvmName("getStringOrNullOf")
fun getStringOrNull(j: JSONObject, field: String): String? = j.getStringOrNull(field)
