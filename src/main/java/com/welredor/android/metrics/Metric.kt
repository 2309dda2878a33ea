/*
 * Factories for the named metrics the SDK records. Each one converts its count, size or duration
 * to a Double value.
 */
package com.welredor.android.metrics

/**
 * One measurement, kept in the metrics table until published.
 */
internal data class Metric(val name: String, val value: Double) {
    companion object {
        fun initialisationTime(ms: Long) = Metric("initialisation_time_ms", ms.toDouble())
        /**
         * A counter of 1.0, under a name chosen by the online state.
         */
        fun initialisation(isOnline: Boolean) = Metric(if (isOnline) "initialisation_online" else "initialisation_offline", 1.0)
        fun queryStateSizeTotalInBytes(bytes: Int) = Metric("query_state_size_bytes", bytes.toDouble())
        fun memoryInBytes(bytes: Long) = Metric("memory_bytes", bytes.toDouble())
        fun processEventsTime(ms: Long) = Metric("process_events_time_ms", ms.toDouble())
        fun eventsPublished(count: Int) = Metric("events_published", count.toDouble())
        /**
         * Example: TRACK_EVENT gives api_call_track_event with value 1.0, one per call.
         */
        fun apiCall(name: ApiFunction) = Metric("api_call_" + name.name.lowercase(), 1.0)
        fun requestTime(ms: Long) = Metric("request_time_ms", ms.toDouble())
    }
}
