/*
 * Base class for sources of a user alias. Each subclass reports one identity under its tag, and
 * that identity counts as Fetching until it is set or cleared. setAlias and clearAlias update the
 * current identity and pass it to alias storage once storage is registered. register attaches the
 * storage and the error reporter and replays any identity already known, so values set before
 * registration are not lost. A Fetching identity is never passed on.
 */
package com.welredor.android.identify

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.errorreporting.ErrorReporter

abstract class AliasProvider internal constructor(internal val tag: String) {

    sealed class Identity {
        data class Set(val identity: String, val properties: Map<String, Any> = emptyMap()) : Identity()
        object Unset : Identity()
        object Fetching : Identity()
    }

    private var currentIdentity: Identity = Identity.Fetching

    /**
     * Only a Set identity gives Some. Unset and Fetching both give None.
     */
    internal val identity: Option<String>
        get() = when (val identity = currentIdentity) {
            is Identity.Set -> Some(identity.identity)
            else -> None
        }

    internal fun hasIdentity(): Boolean = currentIdentity is Identity.Set

    private var aliasStorage: AliasStorage? = null
    private var errorReporter: ErrorReporter? = null

    internal fun register(aliasStorage: AliasStorage?, errorReporter: ErrorReporter?) {
        this.aliasStorage = aliasStorage
        this.errorReporter = errorReporter

        when (val identity = currentIdentity) {
            is Identity.Set -> aliasStorage?.associateIdentity(Some(identity.identity), tag, identity.properties)
            is Identity.Unset -> aliasStorage?.associateIdentity(None, tag)
            else -> Unit
        }
    }

    protected fun reportError(throwable: Throwable) {
        // This does nothing until register has supplied a non-null reporter.
        errorReporter?.report("Error in alias provider '$tag', identity: $currentIdentity", throwable)
    }

    protected fun clearAlias() {
        currentIdentity = Identity.Unset
        aliasStorage?.associateIdentity(identity = None, source = tag)
    }

    @JvmOverloads
    protected fun setAlias(identity: String, properties: Map<String, Any> = emptyMap()) {
        currentIdentity = Identity.Set(identity = identity, properties = properties)
        aliasStorage?.associateIdentity(identity = Some(identity), source = tag, properties = properties)
    }
}
