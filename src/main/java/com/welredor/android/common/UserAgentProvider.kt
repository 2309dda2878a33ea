/*
 * Supplies one user agent string describing the device.
 */
package com.welredor.android.common

internal interface UserAgentProvider {
    val userAgent: String
}
