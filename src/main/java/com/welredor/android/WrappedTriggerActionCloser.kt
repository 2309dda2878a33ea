/*
 * Closes and clears any held TriggerAction, then marks the action closed so the setter stops
 * assigning new ones.
 */
package com.welredor.android

internal class WrappedTriggerActionCloser(private val action: Welredor.WrappedTriggerAction) : () -> Unit {

    override fun invoke() {
        action.triggerAction?.close()
        action.triggerAction = null
        action.isClosed = true
    }
}
