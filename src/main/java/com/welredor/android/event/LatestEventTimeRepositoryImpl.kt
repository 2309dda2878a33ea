package com.welredor.android.event

import com.welredor.android.common.RepositoryAdapter
import java.util.Date

/**
 * The time of the newest event fetched from the API, for one user (a null time keeps the last).
 */
internal class LatestEventTimeRepositoryImpl(
    private val adapter: RepositoryAdapter<Pair<String, Date>>
) : LatestEventTimeRepository {

    override fun setLatestEventTime(userId: String, time: Date?) {
        if (time != null) adapter.store(KEY_LATEST_EVENT_TIME, userId to time)
    }

    override fun latestEventTime(userId: String): Date? =
        adapter.get(KEY_LATEST_EVENT_TIME)?.takeIf { it.first == userId }?.second

    companion object {
        private const val KEY_LATEST_EVENT_TIME = "latestEventTime"
    }
}
