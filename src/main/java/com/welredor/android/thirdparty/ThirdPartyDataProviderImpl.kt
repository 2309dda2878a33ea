package com.welredor.android.thirdparty

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.model.ThirdPartyDataRequest
import io.reactivex.Single

/**
 * Fetches the third-party data for a set of aliases (tag to identity) and caches it with them;
 * when the fetch fails, the cached data serves if it was for the same aliases.
 */
internal class ThirdPartyDataProviderImpl(
    private val api: ThirdPartyDataApi,
    private val sessionIdProvider: SessionIdProvider,
    private val adapter: RepositoryAdapter<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val networkErrorHandler: NetworkErrorHandler
) {
    fun cached(): Map<String, List<String>> = adapter.get(KEY_THIRD_PARTY)?.second.orEmpty()

    fun thirdPartyData(aliases: Map<String, String>): Single<Map<String, List<String>>> =
        sessionIdProvider.sessionIdObservable().firstOrError()
            .flatMap { api.thirdPartyData(ThirdPartyDataRequest(it.userId, aliases)) }
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess { adapter.store(KEY_THIRD_PARTY, aliases to it) }
            .onErrorReturn { adapter.get(KEY_THIRD_PARTY)?.takeIf { it.first == aliases }?.second.orEmpty() }

    companion object {
        private const val KEY_THIRD_PARTY = "thirdPartyData"
    }
}
