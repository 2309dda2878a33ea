/*
 * Wire form of an event, with mappings to and from the database entity.
 */
package com.welredor.android.event.api.model

import com.welredor.android.event.db.model.EventEntity
import java.util.Date

/**
 * The snake_case parameter names are the body's JSON field names.
 */
@Suppress("ConstructorParameterNaming")
internal data class EventBody(
    val name: String,
    val properties: Map<String, Any?>,
    val user_id: String?,
    val session_id: String?,
    val visit_id: String?,
    val time: Date,
    val domain: String?,
    val url: String?,
    val referrer: String?,
    val title: String?,
    val country: String?
)

/**
 * Drops id, processed and published, which exist only in the local database. Every other field
 * maps one to one.
 */
internal fun EventEntity.toBody() =
    EventBody(name, properties, userId, sessionId, visitId, time, domain, url, referrer, title, country)

/**
 * An event fetched from the API is already processed (it goes to the engine as history) and
 * published.
 */
internal fun EventBody.toEntity() = EventEntity(
    name = name, properties = properties, userId = user_id, sessionId = session_id, visitId = visit_id,
    time = time, domain = domain, url = url, referrer = referrer, title = title, country = country,
    processed = true, published = true
)
