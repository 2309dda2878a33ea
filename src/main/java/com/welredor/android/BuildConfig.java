package com.welredor.android;

/**
 * The SDK module's build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_METRIC_DATETIME = true;
}
