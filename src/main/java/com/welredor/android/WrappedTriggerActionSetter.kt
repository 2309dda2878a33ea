/*
 * Sets the action's TriggerAction from func, calling func only while the action is still open.
 */
package com.welredor.android

internal class WrappedTriggerActionSetter(private val action: Welredor.WrappedTriggerAction, private val func: () -> TriggerAction) : () -> Unit {

    override fun invoke() {
        if (!action.isClosed) {
            action.triggerAction = func()
        }
    }
}
