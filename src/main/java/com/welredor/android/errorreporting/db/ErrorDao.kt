/*
 * Room queries over the errors table, which insert rows, count and prune them by time, list
 * unpublished rows and mark one row published by its id.
 */
package com.welredor.android.errorreporting.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Flowable
import java.util.Date

@Dao
internal interface ErrorDao {

    @Insert
    fun reportError(error: ErrorEntity): Long

    @Query("SELECT * from errors WHERE published = 0")
    fun unpublishedErrors(): Flowable<List<ErrorEntity>>

    /**
     * Counts rows strictly after fromTime, while dropErrors removes rows strictly before it, so a
     * row stamped exactly at fromTime is neither counted nor dropped.
     */
    @Query("SELECT count(id) from errors WHERE `time` > :fromTime")
    fun countErrors(fromTime: Date): Flowable<Int>

    @Query("UPDATE errors SET published = 1 WHERE id = :errorId")
    fun setReported(errorId: Long)

    @Query("DELETE FROM errors WHERE `time` < :fromTime")
    fun dropErrors(fromTime: Date)

    @Query("DELETE FROM errors")
    fun deleteAllErrors()
}
