// Stand-in for AppsFlyer (an ad attribution service that reports to its own servers): keeps the dev key,
// logs each tracked event, and, having no attribution server, answers the conversion listener with a failure.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        if (devKey == null || devKey.isEmpty()) {
            Log.e(TAG, "startTracking without a dev key");
            return;
        }
        Log.i(TAG, "Tracking started");
        AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataFail("no attribution server"));
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }
}
