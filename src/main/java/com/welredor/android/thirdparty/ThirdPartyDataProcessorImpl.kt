/*
 * Keeps the latest third-party data in a subject seeded from the cache, and refreshes it whenever
 * the aliases change.
 */
package com.welredor.android.thirdparty

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.db.AliasDao
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class ThirdPartyDataProcessorImpl(
    private val configProvider: ConfigProvider,
    private val thirdPartyProvider: ThirdPartyDataProviderImpl,
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    private val aliasDao: AliasDao,
    private val logger: Logger
) : ThirdPartyDataProcessor {

    private val data: BehaviorSubject<Map<String, List<String>>> by lazy {
        // Lazy, so the cache is read on first use; new subscribers get the cached or latest data
        // at once.
        BehaviorSubject.createDefault(thirdPartyProvider.cached())
    }

    override fun thirdPartyDataObservable(): Observable<Map<String, List<String>>> = data.hide()

    /**
     * Aliases without an identity are dropped, a repeated tag keeps its last identity, an
     * unchanged map fetches nothing, and a new map cancels the fetch in flight.
     */
    override fun process(): Completable = aliasDao.aliases()
        .map { aliases -> aliases.filter { it.identity != null }.associate { it.tag to it.identity!! } }
        .distinctUntilChanged()
        .switchMapSingle { thirdPartyProvider.thirdPartyData(it) }
        .doOnNext {
            logger.v("Third-party data: $it")
            data.onNext(it)
        }
        .ignoreElements()
}
