/*
 * Produces a new random version-4 UUID string on every call.
 */
package com.welredor.android

import java.util.UUID

internal object UuidGenerator : () -> String {
    override fun invoke() = UUID.randomUUID().toString()
}
