package com.welredor.android.config

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Observable

/**
 * Emits the cached configuration first (if any), then the one fetched from the CDN, which is
 * cached for the next start. The result is shared, so the configuration is fetched once.
 */
internal class ConfigProviderImpl(
    private val projectId: String,
    private val api: ConfigApi,
    private val adapter: RepositoryAdapter<SdkConfiguration>,
    private val networkErrorHandler: NetworkErrorHandler
) : ConfigProvider {

    private val configuration: Observable<SdkConfiguration> = Observable.defer {
        val cached = adapter.get(KEY_CONFIG)
        val fetched = api.getConfiguration(projectId)
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess { adapter.store(KEY_CONFIG, it) }
            .toObservable()
        if (cached == null) fetched else fetched.onErrorResumeNext(Observable.empty()).startWith(cached)
    }
        .distinctUntilChanged()
        .replay(1)
        .autoConnect()

    override fun getConfiguration(): Observable<SdkConfiguration> = configuration

    companion object {
        private const val KEY_CONFIG = "config"
    }
}
