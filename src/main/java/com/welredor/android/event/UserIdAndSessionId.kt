/*
 * The user id paired with that user's current session id.
 */
package com.welredor.android.event

internal data class UserIdAndSessionId(val userId: String, val sessionId: String)
