/*
 * Retrofit interface that downloads the project's script as text, named by project id.
 */
package com.welredor.android.engine.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

internal interface ScriptApi {
    @GET("script/{projectId}.js")
    fun getScript(@Path("projectId") projectId: String): Single<String>
}
