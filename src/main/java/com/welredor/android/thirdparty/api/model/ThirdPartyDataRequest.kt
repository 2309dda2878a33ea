/*
 * Body of a third-party data request: the user id and the tag-to-identity aliases.
 */
package com.welredor.android.thirdparty.api.model

@Suppress("ConstructorParameterNaming")
internal data class ThirdPartyDataRequest(val user_id: String, val aliases: Map<String, String>)
