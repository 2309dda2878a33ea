/*
 * Retrofit endpoints for posting event batches, fetching a user's events and reading geo
 * information.
 */
package com.welredor.android.event.api

import com.welredor.android.event.api.model.EventBody
import com.welredor.android.event.api.model.GeoInformation
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface EventApi {
    /**
     * Sends a whole batch in one request, and the response body is not read.
     */
    @POST("events")
    fun publishEvents(@Body events: List<EventBody>): Completable

    /**
     * The user's events, all of them or those after `since` (ISO-8601).
     */
    @GET("users/{userId}/events")
    fun userEvents(@Path("userId") userId: String, @Query("since") since: String?): Single<List<EventBody>>

    /**
     * Geo information for this client, requested with no parameters.
     */
    @GET("geo")
    fun geoInformation(): Single<GeoInformation>
}
