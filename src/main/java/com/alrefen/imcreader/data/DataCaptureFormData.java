package com.alrefen.imcreader.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved data capture form, one row per form type (see DataCaptureFormDataDao).
 */
@Entity(tableName = "dataCaptureForm")
public class DataCaptureFormData {

    @PrimaryKey
    @NonNull
    public String formType = "";

    public String formData;
}
