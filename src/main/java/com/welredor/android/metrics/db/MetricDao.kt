/*
 * Room access to the metrics table: insert one row, watch unpublished rows in id order, and delete
 * rows by id.
 */
package com.welredor.android.metrics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.metrics.db.model.MetricEntity
import io.reactivex.Flowable

@Dao
internal interface MetricDao {

    @Insert
    fun insertMetric(metric: MetricEntity)

    /**
     * As a Flowable, Room emits the list again after each change to the table.
     */
    @Query("SELECT * FROM metrics WHERE published = 0 ORDER BY id")
    fun unpublishedMetrics(): Flowable<List<MetricEntity>>

    @Query("DELETE FROM metrics WHERE id IN (:ids)")
    fun deleteMetrics(ids: List<Long>)
}
