/*
 * Forwards each getConfiguration call to welredor.configProvider, reading that property at call
 * time instead of capturing it when constructed.
 */
package com.welredor.android

import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration

import io.reactivex.Observable

internal class LazyConfigProvider(private val welredor: Welredor) : ConfigProvider {

    override fun getConfiguration(): Observable<SdkConfiguration> = welredor.configProvider.getConfiguration()
}
