/*
 * Stores, per user id, the time of the newest fetched event.
 */
package com.welredor.android.event

import java.util.Date

internal interface LatestEventTimeRepository {
    fun setLatestEventTime(userId: String, time: Date?)

    fun latestEventTime(userId: String): Date?
}
