/*
 * Retrofit endpoints of the base service: a consent POST whose JSON body yields a ResponseCgu
 * stream, and a news GET filtered by device manufacturer and model query parameters.
 */
package io.m100.anfr.openbarres.rest

import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.rest.model.PostCgu
import io.m100.anfr.openbarres.rest.model.ResponseCgu
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiOpenBarres {

    @POST("consent")
    fun sendUserConsent(@Body postCgu: PostCgu): Observable<ResponseCgu>

    @GET("news")
    fun getNews(
        @Query("manufacturer") manufacturer: String,
        @Query("model") model: String
    ): Single<List<News>>
}
