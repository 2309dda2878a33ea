package com.welredor.android.common

import android.os.Build

/**
 * The system's HTTP user agent, or one built from the device's build values.
 */
internal class UserAgentProviderImpl : UserAgentProvider {
    override val userAgent: String =
        System.getProperty("http.agent") ?: "Android ${Build.VERSION.RELEASE}; ${Build.MODEL}"
}
