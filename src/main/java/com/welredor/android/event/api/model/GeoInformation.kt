/*
 * Country and region, both null when the API gave no answer.
 */
package com.welredor.android.event.api.model

/**
 * Country and region, both null by default.
 */
internal data class GeoInformation(val country: String? = null, val region: String? = null)
