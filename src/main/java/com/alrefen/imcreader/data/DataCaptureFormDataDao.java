/*
 * Room DAO for the dataCaptureForm table that reads all rows, fetches one row by formType or
 * upserts a row.
 */
package com.alrefen.imcreader.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao
public interface DataCaptureFormDataDao {

    @Query("SELECT * from dataCaptureForm")
    List<DataCaptureFormData> getFormData();

    @Query("SELECT * from dataCaptureForm WHERE formType=:formType")
    DataCaptureFormData getDataCaptureFormData(String formType);

    /**
     * REPLACE removes any row with the same primary key before inserting this one.
     */
    @Insert(onConflict = REPLACE)
    void saveFormDataToDB(DataCaptureFormData dataCaptureFormData);

}
