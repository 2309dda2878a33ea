/*
 * Pushes alias properties that local storage marks as stale to the identify API, and clears the
 * stale flag once the push succeeds. publish follows the DAO's stream of stale aliases and skips
 * empty lists. Each alias in a list then goes through processAliasTransformer, which calls
 * setProperties and wraps the result in a Try, so a failed request does not end the stream.
 * Failures other than IOException go to the error reporter, and successes rewrite the alias with
 * propertiesStale set to false. The returned Completable drops all responses and only signals
 * completion or an error.
 */
package com.welredor.android.identify

import arrow.core.Try
import com.welredor.android.common.Logger
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import java.io.IOException

internal class AliasPropertiesPublisher(
    private val api: IdentifyApi,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {

    internal fun publish(): Completable = dao.stalePropertyAliases()
        .filter { it.isNotEmpty() }
        .log(logger, "Attempting to publish alias properties")
        .flatMap {
            Flowable
                .fromIterable(it)
                .compose(processAliasTransformer)
        }
        .ignoreElements()

    private val processAliasTransformer =
        FlowableTransformer<AliasEntity, Try<SetPropertiesResponse>> {
            it.flatMap { alias ->
                api
                    .setProperties(alias.welredorId, SetPropertiesBody(alias.properties))
                    .map { Try.just(it) }
                    .onErrorReturn { throwable -> Try.raise(throwable.mapToWelredorException(errorAdapter)) }
                    .doOnSuccess {
                        when (it) {
                            is Try.Failure -> {
                                val throwable = it.exception

                                // IOException failures are not reported. In every failure case the
                                // alias keeps its stale flag, because only a success rewrites it.
                                if (throwable !is IOException) {
                                    errorReporter.report("Unable to publish alias properties: $alias", throwable)
                                }
                            }
                            is Try.Success -> {
                                // Properties are published, so the alias is no longer stale
                                dao.insertAliases(alias.copy(propertiesStale = false))
                                logger.v("Alias properties published: ${it.value}")
                            }
                        }
                    }
                    .toFlowable()
            }
        }
}
