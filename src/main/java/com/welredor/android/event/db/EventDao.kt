/*
 * Room access to the events table. Tracked events move from unprocessed, to processed with a visit
 * id, to published. Trimming and the per-user purge delete only rows that are both processed and
 * published.
 */
package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
internal abstract class EventDao {

    @Insert
    abstract fun insert(vararg events: EventEntity)

    /**
     * Keeps the newest `limit` processed events; older ones go once they are published.
     */
    @Query("DELETE FROM events WHERE processed = 1 AND published = 1 AND id NOT IN (SELECT id FROM events WHERE processed = 1 ORDER BY `time` DESC LIMIT :limit)")
    abstract fun trimEvents(limit: Int)

    /**
     * Inserts and trims in one transaction. Example with limit 1000: the 1000 newest processed
     * rows stay whatever their state. Older rows are deleted only once published, so unsent events
     * wait.
     */
    @Transaction
    open fun insertEvents(limit: Int, vararg events: EventEntity) {
        insert(*events)
        trimEvents(limit)
    }

    /**
     * Ordered by time, then by id, so events with the same time keep a fixed order.
     */
    @Query("SELECT * FROM events WHERE userId = :userId AND processed = 1 ORDER BY `time`, id")
    abstract fun processedEventsForUser(userId: String): Single<List<EventEntity>>

    @Query("SELECT * FROM events WHERE userId = :userId")
    abstract fun eventsForUser(userId: String): List<EventEntity>

    @Query("SELECT * FROM events WHERE processed = 0 ORDER BY `time`, id")
    abstract fun unprocessedEvents(): Flowable<List<EventEntity>>

    @Query("UPDATE events SET processed = 1, visitId = :visitId WHERE id IN (:ids)")
    abstract fun setProcessed(ids: List<Long>, visitId: String)

    @Query("SELECT * FROM events WHERE published = 0 AND processed = 1 ORDER BY id")
    abstract fun unpublishedEvents(): Flowable<List<EventEntity>>

    @Query("UPDATE events SET published = 1 WHERE id IN (:ids)")
    abstract fun setPublished(ids: List<Long>)

    /**
     * Rows with a NULL userId fail the comparison and are kept.
     */
    @Query("DELETE FROM events WHERE published = 1 AND processed = 1 AND userId != :userId")
    abstract fun deleteEventsNotForUser(userId: String)

    @Query("SELECT count(id) FROM events")
    abstract fun countEvents(): Int
}
