/*
 * Defers setting the referrer: invoking it only queues passing the Uri to the client context
 * provider.
 */
package com.welredor.android

import android.net.Uri

internal class SetReferrerAction(private val welredor: Welredor, private val referrer: Uri?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.clientContextProvider.setReferrer(referrer)
        }
    }
}
