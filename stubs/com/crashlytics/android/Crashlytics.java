// Stand-in for Crashlytics (crash reporting service, not served): keeps the custom keys that a crash
// report would carry and logs them; crash() throws, as the real test crash does.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();
    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void setString(String key, String value) {
        keys.put(key, String.valueOf(value));
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public void crash() {
        throw new RuntimeException("Forced crash, keys " + keys);
    }
}
