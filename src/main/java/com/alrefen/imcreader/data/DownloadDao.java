/*
 * Room DAO over the downloads table. It looks up paths or whole records by id, lists all files or
 * only those still needing a fetch, upserts one or many records, deletes by id and tests whether
 * anything is missing.
 */
package com.alrefen.imcreader.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao public interface DownloadDao {

    @Query("SELECT downloadedPath from downloads " +
            "WHERE downloadId =:downloadId")
    String getLocalPathForDownload(Long downloadId);

    @Query("SELECT * from downloads WHERE downloadId = :downloadId")
    Download getDownload(Long downloadId);

    @Query("SELECT urlPath from downloads " +
            "WHERE downloadId =:downloadId")
    String getURLPathForDownload(Long downloadId);

    /**
     * Returns wanted rows that were never saved or were saved at another timestamp. For example,
     * urlTimestamp 200 with downloadedTimestamp 150 is returned. A saved row with a null
     * downloadedTimestamp is skipped, because != against NULL is not true in SQL.
     */
    @Query("SELECT * from downloads" + " " +
            "WHERE toDownload = 1 " +
            "AND (downloadedPath IS NULL OR downloadedTimestamp != urlTimestamp)")
    List<Download> getAllMissingFiles();

    @Query("SELECT * from downloads")
    List<Download> getAllFiles();

    /**
     * Returns the rowid of the inserted row.
     */
    @Insert(onConflict = REPLACE)
    Long saveDownloadToDatabase(Download download);

    @Insert(onConflict = REPLACE)
    void saveDownloadsDatabase(List<Download> listOfDownloads);


    @Query("DELETE FROM downloads WHERE downloadId =:downloadId")
    void deleteDownloadFromDatabase(Long downloadId);

    /**
     * AND binds tighter than OR, so this applies the same two tests as getAllMissingFiles and
     * yields 1 or 0.
     */
    @Query("SELECT(CASE WHEN EXISTS (SELECT * FROM downloads " +
            "WHERE toDownload = 1 " +
            "AND (downloadedPath IS NULL) " +
            "OR toDownload = 1 " +
            "AND (urlTimestamp != downloadedTimestamp)) " +
            "THEN 1 " +
            "ELSE 0 END)")
    boolean areThereMissingFiles();

}
