package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.lookalike.api.model.LookalikeData

/**
 * An interface which can track both the Engine's state and Engine's data.
 */
internal interface EngineStateTracker {

    /**
     * Update the user id we are tracking
     */
    fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    /**
     * Update the session id we are tracking
     */
    fun updateSession(userId: String, sessionId: String)

    /**
     * Update the script we are tracking
     */
    fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, QueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    /**
     * Update the data we are tracking
     */
    fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    )
}
