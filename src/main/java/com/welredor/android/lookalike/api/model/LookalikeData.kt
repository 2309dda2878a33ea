/*
 * Holds the list of lookalike models read from a JSON object's "models" field.
 */
package com.welredor.android.lookalike.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class LookalikeData(val models: List<LookalikeModel>)
