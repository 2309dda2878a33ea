/*
 * Supplies the country and region that the API reports.
 */
package com.welredor.android.event

import com.welredor.android.event.api.model.GeoInformation
import io.reactivex.Single

internal interface GeoInformationProvider {
    fun geoInformation(): Single<GeoInformation>
}
