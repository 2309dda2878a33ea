/*
 * Bodies of the alias endpoints; the snake_case names are the JSON field names.
 */
package com.welredor.android.identify.api.model

@Suppress("ConstructorParameterNaming")
internal data class AliasBody(val user_id: String, val tag: String, val identity: String?)

@Suppress("ConstructorParameterNaming")
internal data class AliasResponse(val welredor_id: String)

internal data class SetPropertiesBody(val properties: Map<String, Any>)

internal data class SetPropertiesResponse(val updated: Int)
