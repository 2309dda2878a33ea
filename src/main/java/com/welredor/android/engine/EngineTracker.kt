package com.welredor.android.engine

/**
 * Receives each call the SDK makes into the script, with its JSON arguments.
 */
interface EngineTracker {
    fun trackCall(name: String, args: Map<String, String>)
}
