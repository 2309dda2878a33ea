package com.welredor.android.thirdparty.api

import com.welredor.android.thirdparty.api.model.ThirdPartyDataRequest
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ThirdPartyDataApi {
    /**
     * Provider name to the provider's segments for the user's aliases.
     */
    @POST("thirdparty")
    fun thirdPartyData(@Body request: ThirdPartyDataRequest): Single<Map<String, List<String>>>
}
