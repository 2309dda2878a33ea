/*
 * Defers setting the URL: invoking it only queues passing the Uri to the client context provider.
 */
package com.welredor.android

import android.net.Uri

internal class SetUrlAction(private val welredor: Welredor, private val url: Uri?) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction {
            welredor.clientContextProvider.setUrl(url)
        }
    }
}
