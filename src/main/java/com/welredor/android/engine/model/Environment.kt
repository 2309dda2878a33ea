package com.welredor.android.engine.model

import com.squareup.moshi.Json

/**
 * What the script knows of its surroundings; a part left null is left as it was.
 */
internal data class Environment(
    @Json(name = "session_id") val sessionId: String?,
    @Json(name = "third_party") val thirdParty: Map<String, Map<String, Boolean>>? = null,
    val lookalike: Map<String, Map<String, Map<String, Double>>>? = null
)
