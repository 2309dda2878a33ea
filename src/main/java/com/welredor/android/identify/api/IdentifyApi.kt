/*
 * Retrofit endpoints to register an alias and to set an alias's properties, which are addressed by
 * the welredorId the first call returns.
 */
package com.welredor.android.identify.api

import com.welredor.android.identify.api.model.AliasBody
import com.welredor.android.identify.api.model.AliasResponse
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

internal interface IdentifyApi {
    /**
     * The response carries the welredorId the alias belongs to.
     */
    @POST("aliases")
    fun publishAlias(@Body body: AliasBody): Single<AliasResponse>

    /**
     * The response reports an updated count.
     */
    @PUT("aliases/{welredorId}/properties")
    fun setProperties(@Path("welredorId") welredorId: String, @Body body: SetPropertiesBody): Single<SetPropertiesResponse>
}
