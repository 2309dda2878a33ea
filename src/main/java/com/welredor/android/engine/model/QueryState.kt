package com.welredor.android.engine.model

import com.squareup.moshi.JsonClass

/**
 * The state of one query of the script. Segments are tagged "segment" and active while
 * result["active"] is true; activations map reaction names to what activated them.
 */
@JsonClass(generateAdapter = true)
data class QueryState(
    val id: String,
    val name: String,
    val tags: List<String>,
    val checksum: String,
    val state: Map<String, Any>,
    val result: Map<String, Any>,
    val activations: Map<String, List<String>>
)
