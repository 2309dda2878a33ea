/*
 * First emits the cached data, read at subscription, or an empty model list when nothing is
 * cached. Then it fetches from the API each time the session id changes and stores each answer in
 * the cache.
 */
package com.welredor.android.lookalike

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Observable

/**
 * The cached lookalike models (none at first), then those on the CDN, fetched once per session
 * and cached.
 */
internal class LookalikeDataProviderImpl(
    private val projectId: String,
    private val api: LookalikeDataApi,
    private val sessionIdProvider: SessionIdProvider,
    private val adapter: RepositoryAdapter<LookalikeData>,
    private val networkErrorHandler: NetworkErrorHandler
) : LookalikeDataProvider {

    /**
     * switchMap cancels a fetch still running when a new session starts. A failed fetch completes
     * empty, so the stream keeps its last value. The final distinctUntilChanged drops a value
     * equal to the one emitted before it.
     */
    override fun lookalikeData(): Observable<LookalikeData> = sessionIdProvider.sessionIdObservable()
        .map { it.sessionId }
        .distinctUntilChanged()
        .switchMap {
            api.lookalikeData(projectId)
                .compose(networkErrorHandler.retryWhenConnected())
                .doOnSuccess { adapter.store(KEY_LOOKALIKE, it) }
                .toObservable()
                .onErrorResumeNext(Observable.empty())
        }
        .startWith(Observable.fromCallable { adapter.get(KEY_LOOKALIKE) ?: LookalikeData(emptyList()) })
        .distinctUntilChanged()

    companion object {
        private const val KEY_LOOKALIKE = "lookalike"
    }
}
