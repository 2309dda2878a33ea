/*
 * Returns a new random version-4 UUID string on every call.
 */
package com.welredor.android

import java.util.UUID

internal object SessionIdGenerator : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
