/*
 * Records which identity a source tag maps to, with optional properties.
 */
package com.welredor.android.identify

import arrow.core.Option

internal interface AliasStorage {
    fun associateIdentity(identity: Option<String>, source: String, properties: Map<String, Any> = emptyMap())
}
