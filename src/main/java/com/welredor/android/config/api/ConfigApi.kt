/*
 * Retrofit interface that fetches the project's configuration JSON, with the project id in the
 * path.
 */
package com.welredor.android.config.api

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

internal interface ConfigApi {
    @GET("config/{projectId}.json")
    fun getConfiguration(@Path("projectId") projectId: String): Single<SdkConfiguration>
}
