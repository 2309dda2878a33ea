package com.welredor.android.identify

import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.AliasBody
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.network.NetworkErrorHandler
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Flowable
import retrofit2.HttpException

/**
 * Sends each unsent alias with the current user id. The API answers with the user id the alias
 * belongs to (welredorId), which is stored with the alias, now marked sent. An alias the API
 * refuses (4xx) is marked sent too, so it is not sent again.
 */
internal class AliasPublisher(
    private val api: IdentifyApi,
    private val aliasProviders: List<AliasProvider>,
    private val userIdProvider: UserIdProvider,
    private val requestErrorAdapter: JsonAdapter<RequestError>,
    private val aliasDao: AliasDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    internal fun publish(): Completable = aliasDao.unsentAliases()
        .filter { it.isNotEmpty() }
        .log(logger, "Attempting to publish aliases")
        .concatMapCompletable { aliases ->
            userIdProvider.userIdObservable().firstOrError().flatMapCompletable { userId ->
                Flowable.fromIterable(aliases).concatMapCompletable { alias ->
                    api.publishAlias(AliasBody(userId, alias.tag, alias.identity))
                        .compose(networkErrorHandler.retryWhenConnected())
                        .doOnSuccess { aliasDao.markSent(alias.tag, alias.identity, it.welredor_id) }
                        .ignoreElement()
                        .doOnError {
                            logger.e("Unable to publish alias ${alias.tag}", it.mapToWelredorException(requestErrorAdapter))
                            if (it is HttpException && it.code() in 400..499) aliasDao.insertAliases(alias.copy(sent = true))
                        }
                        .onErrorComplete()
                }
            }
        }
}
