package com.welredor.android

import java.io.Closeable

/**
 * A running query on the engine's state; close() stops its callbacks.
 */
interface TriggerAction : Closeable {
    override fun close()
}
