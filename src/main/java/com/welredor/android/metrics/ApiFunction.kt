/*
 * Public SDK calls tracked by name; each name is lowercased into an api_call_ metric name.
 */
package com.welredor.android.metrics

enum class ApiFunction {
    SET_IDENTITY,
    SET_IDENTITIES,
    SET_REFERRER,
    SET_TITLE,
    SET_URL,
    CLOSE,
    CLOSE_TRIGGER,
    TRACK_EVENT,
    QUERY_REACTIONS,
    QUERY_SEGMENTS,
    TRIGGER_ACTION,
    TRIGGER_ACTION_MAP
}
