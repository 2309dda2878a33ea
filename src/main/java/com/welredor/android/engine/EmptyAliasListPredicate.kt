/*
 * Returns true only for an empty alias list, so an Rx filter using it passes just empty emissions.
 */
package com.welredor.android.engine

import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.functions.Predicate

/**
 * A predicate for filtering empty alias list
 */
internal object EmptyAliasListPredicate : Predicate<List<AliasEntity>> {
    override fun test(aliases: List<AliasEntity>): Boolean = aliases.isEmpty()
}
