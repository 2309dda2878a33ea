/*
 * Receives each batch of tracked events for the engine to process.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event

internal interface EngineEventTracker {
    fun processEvents(events: List<Event>)
}
