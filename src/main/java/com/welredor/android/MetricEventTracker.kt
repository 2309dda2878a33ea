/*
 * Implements EventTracker by recording each call as a TRACK_EVENT API metric. The real track call
 * is handed to welredor.queueFunction instead of calling eventTrackerImpl directly.
 */
package com.welredor.android

import com.welredor.android.metrics.ApiFunction

internal class MetricEventTracker(private val welredor: Welredor) : EventTracker {

    override fun track(eventName: String) {
        welredor.metricTracker.trackApiCall(ApiFunction.TRACK_EVENT) {
            welredor.queueFunction { welredor.eventTrackerImpl.track(eventName) }
        }
    }

    override fun track(eventName: String, properties: EventProperties?) {
        welredor.metricTracker.trackApiCall(ApiFunction.TRACK_EVENT) {
            welredor.queueFunction { welredor.eventTrackerImpl.track(eventName, properties) }
        }
    }
}
