package com.welredor.android.event

import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GeoInformation
import io.reactivex.Single

/**
 * Asks the API once; without an answer, events carry no geo information.
 */
internal class GeoInformationProviderImpl(private val api: EventApi) : GeoInformationProvider {

    private val geoInformation: Single<GeoInformation> = Single.defer { api.geoInformation() }
        .onErrorReturnItem(GeoInformation())
        .cache()

    override fun geoInformation(): Single<GeoInformation> = geoInformation
}
