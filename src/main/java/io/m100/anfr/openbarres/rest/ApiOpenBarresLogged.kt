/*
 * Declares Retrofit HTTP endpoints as an interface, resolved against the base URL of whatever
 * Retrofit instance creates it, and returns RxJava Completable or Single so no request runs until
 * a caller subscribes. Bodies and responses go through the configured converter. Path placeholders
 * take method arguments, and query parameters come from the annotated arguments. In Kotlin calls,
 * omitted arguments send their default values.
 */
package io.m100.anfr.openbarres.rest

import io.m100.anfr.openbarres.model.GraphicData
import io.m100.anfr.openbarres.model.Location5GData
import io.m100.anfr.openbarres.model.Sar
import io.m100.anfr.openbarres.model.WSMeasure
import io.m100.anfr.openbarres.rest.model.CityAntennas5G
import io.m100.anfr.openbarres.rest.model.MeasureShare
import io.m100.anfr.openbarres.rest.model.NearSupport
import io.m100.anfr.openbarres.rest.model.ResponseShare
import io.m100.anfr.openbarres.rest.model.SupportData
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiOpenBarresLogged {

    /**
     * Completable reports only success or error, so any response body is ignored.
     */
    @POST("data")
    fun postMeasures(@Body measures: Array<WSMeasure>): Completable

    @POST("share")
    fun postShare(@Body measuresShare: Array<MeasureShare>): Single<ResponseShare>

    /**
     * The band table argument goes out under the query name "system". The default limit of 1 asks
     * for a single result.
     */
    @GET("supports")
    fun getNearSupport(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("generation") generation: String,
        @Query("operator") operator: String,
        @Query("system") bandTable: String,
        @Query("radio") radio: String,
        @Query("limit") limit: Int = 1,
    ): Single<List<NearSupport>>

    /**
     * Retrofit URL-encodes supportId before substituting it into the path.
     */
    @GET("supports/{supportId}")
    fun getSupportData(
        @Path("supportId") supportId: String,
        @Query("operator") operator: String,
        @Query("generation") generation: String,
        @Query("with-inactive") withInactive: Boolean
    ): Single<List<SupportData>>

    @GET("reverse-geocoding")
    fun getReverseGeocoding(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("generation") generation: String = "5g"
    ): Single<Location5GData>

    @GET("cities/{insee}")
    fun getCityData(
        @Path("insee") insee: String,
        @Query("generation") generation: String = "5g"
    ): Single<Location5GData>

    /**
     * includeDomTom is sent as an integer, defaulting to 0.
     */
    @GET("cities")
    fun getCitiesForName(
        @Query("name") name: String,
        @Query("generation") generation: String = "5g",
        @Query("includeDomTom") includeDomTom: Int = 0
    ): Single<List<CityAntennas5G>>

    @GET("countries/{countryCode}")
    fun getCountryData(
        @Path("countryCode") countryCode: String,
        @Query("generation") generation: String = "5g")
    : Single<List<GraphicData>>

    /**
     * Manufacturer and model fill two path segments, each encoded separately.
     */
    @GET("sar/{manufacturer}/{model}")
    fun getSarForManufacturerAndModel(
        @Path("manufacturer") manufacturer: String,
        @Path("model") model: String,
    ): Single<Sar>
}
