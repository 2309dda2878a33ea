package com.welredor.android.config;

import com.welredor.android.config.api.model.SdkConfiguration;

import io.reactivex.Observable;

/**
 * Supplies the project's configuration (callers read it as getConfiguration() or as the Kotlin
 * property configuration).
 */
public interface ConfigProvider {
    Observable<SdkConfiguration> getConfiguration();
}
