package com.welredor.android.engine.model

import com.squareup.moshi.Json

/**
 * An event as the script gets it; id is the user id.
 */
internal data class Event(
    val name: String,
    val properties: Map<String, Any?>,
    val id: String,
    val time: String,
    @Json(name = "session_id") val sessionId: String
)
