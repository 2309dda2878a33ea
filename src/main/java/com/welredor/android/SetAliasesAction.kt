/*
 * Defers setting aliases: invoking it only queues passing the list to the custom aliases provider.
 */
package com.welredor.android

internal class SetAliasesAction(private val welredor: Welredor, private val aliases: List<Alias>) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.customAliasesProvider.setAliases(aliases)
        }
    }
}
