/*
 * Defers setting the identity: invoking it only queues a call to the default alias provider.
 */
package com.welredor.android

internal class SetIdentityAction(private val welredor: Welredor, private val identity: String) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.defaultAliasProvider.setIdentity(identity)
        }
    }
}
