/*
 * Each call writes one alias row on the io scheduler and returns at once. A failed write goes to
 * the error reporter, not to the caller.
 */
package com.welredor.android.identify

import arrow.core.Option
import com.welredor.android.common.Logger
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Stores the alias of a source (tag) as unsent, on the io scheduler; AliasPublisher sends it.
 */
internal class AliasStorageImpl(
    private val aliasDao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : AliasStorage {

    override fun associateIdentity(identity: Option<String>, source: String, properties: Map<String, Any>) {
        // The new row replaces any earlier alias of the same tag: it is unsent again and its
        // welredorId is empty. Properties are marked stale only when some were given.
        Completable.fromAction {
            aliasDao.insertAliases(
                AliasEntity(
                    tag = source,
                    identity = identity.orNull(),
                    properties = properties,
                    propertiesStale = properties.isNotEmpty()
                )
            )
            logger.v("Alias stored: $source = $identity")
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { errorReporter.report("Unable to store alias '$source'", it) })
    }
}
