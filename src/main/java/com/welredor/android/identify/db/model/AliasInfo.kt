package com.welredor.android.identify.db.model

/**
 * The tag and identity of a stored alias.
 */
internal data class AliasInfo(val tag: String, val identity: String?)
