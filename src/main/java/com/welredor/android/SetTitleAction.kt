/*
 * Defers setting the title: invoking it only queues passing it to the client context provider.
 */
package com.welredor.android

internal class SetTitleAction(private val welredor: Welredor, private val title: String?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.clientContextProvider.setTitle(title)
        }
    }
}
