/*
 * Declares lookups and writes of preferences by string key, with typed variants for String,
 * Boolean, Integer and Long values and one method that returns the whole Preference record.
 */
package com.alrefen.imcreader.data;

public interface PreferenceDao {
    Preference getPreference (String key);
    String prefsFieldStringValue(String key);
    Boolean prefsFieldBooleanValue(String key);
    Integer prefsFieldIntegerValue(String key);
    Long prefsFieldLongValue(String key);
    void insertPrefsFieldStringValue(String key, String value);
    void insertPrefsFieldBooleanValue(String key, Boolean value);
    void insertPrefsFieldIntegerValue(String key, Integer value);
    void insertPrefsFieldLongValue(String key, Long value);
}
