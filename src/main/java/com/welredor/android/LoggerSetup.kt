/*
 * Sets the shared LoggerImpl's log level to WARN and returns that same instance.
 */
package com.welredor.android

import android.util.Log
import com.welredor.android.common.LoggerImpl

internal object LoggerSetup : () -> LoggerImpl {

    override fun invoke(): LoggerImpl = LoggerImpl.apply { setLogLevel(Log.WARN) }
}
