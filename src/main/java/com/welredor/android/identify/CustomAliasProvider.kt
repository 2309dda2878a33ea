/*
 * Writes each given alias straight to alias storage under its own tag, and a null identity is
 * stored as None.
 */
package com.welredor.android.identify

import arrow.core.toOption
import com.welredor.android.Alias

class CustomAliasProvider internal constructor(private val aliasStorage: AliasStorage) {
    fun setAliases(aliases: List<Alias>) = aliases.forEach { aliasStorage.associateIdentity(it.identity.toOption(), it.tag) }
}
