/*
 * Fetches a project's lookalike data as a JSON file named by the project id.
 */
package com.welredor.android.lookalike.api

import com.welredor.android.lookalike.api.model.LookalikeData
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

internal interface LookalikeDataApi {
    @GET("lookalike/{projectId}.json")
    fun lookalikeData(@Path("projectId") projectId: String): Single<LookalikeData>
}
