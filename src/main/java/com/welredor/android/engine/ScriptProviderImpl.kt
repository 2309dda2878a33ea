package com.welredor.android.engine

import com.welredor.android.common.Repository
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Observable

/**
 * The cached script (if any), then the one on the CDN when it differs; the fetched script is
 * cached for the next start. Without a cached script a failed fetch is an error.
 */
internal class ScriptProviderImpl(
    private val projectId: String,
    private val api: ScriptApi,
    private val repository: Repository,
    private val configProvider: ConfigProvider,
    private val networkErrorHandler: NetworkErrorHandler
) : ScriptProvider {

    override val script: Observable<String> = Observable.defer {
        val cached = repository.getString(KEY_SCRIPT)
        val fetched = api.getScript(projectId)
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess { repository.putString(KEY_SCRIPT, it) }
            .toObservable()
        if (cached == null) fetched else fetched.onErrorResumeNext(Observable.empty()).startWith(cached)
    }.distinctUntilChanged()

    companion object {
        private const val KEY_SCRIPT = "script"
    }
}
