/*
 * Records search endpoint with a leading-slash path, so Retrofit resolves it from the host root.
 * The refine.statut parameter is sent twice, once per status value.
 */
package io.m100.anfr.openbarres.rest

import io.m100.anfr.openbarres.rest.model.ResponseAntenne
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiOpenBarresAnfr {

    @GET("/api/records/1.0/search")
    fun getAntennes(
        @Query("dataset") dataSet: String,
        @Query("refine.statut") statusLTE: String,
        @Query("refine.statut") statusNR: String,
        @Query("geofilter.distance") geofilter: String,
        @Query("rows") rows: Int,
        @Query("start") start: Int
    ): Flowable<ResponseAntenne>
}
