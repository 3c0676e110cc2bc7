/*
 * Gives view models Rx streams over three Retrofit services, adding local side effects to some
 * responses. Consent posting sends a value from dhHelper and saves the reply's key and id into
 * dhHelper and preferences. The SAR, news, country-graph and city calls write each successful
 * result into the default Realm in one transaction inside doOnSuccess. The write therefore
 * finishes before subscribers receive the value, and a failed request leaves stored data
 * untouched. Each write opens its own Realm instance and closes it through use. The remaining
 * calls return the service streams unchanged.
 */
package io.m100.anfr.openbarres.rest

import android.content.Context
import android.os.Build
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.RECORD_NUMBER_TO_QUERY
import io.m100.anfr.openbarres.model.GraphicData
import io.m100.anfr.openbarres.model.Location5GData
import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.model.Sar
import io.m100.anfr.openbarres.rest.model.CityAntennas5G
import io.m100.anfr.openbarres.rest.model.MeasureShare
import io.m100.anfr.openbarres.rest.model.NearSupport
import io.m100.anfr.openbarres.rest.model.PostCgu
import io.m100.anfr.openbarres.rest.model.ResponseAntenne
import io.m100.anfr.openbarres.rest.model.ResponseShare
import io.m100.anfr.openbarres.rest.model.SupportData
import io.m100.anfr.openbarres.utils.DHHelper
import io.m100.anfr.openbarres.utils.PreferenceHelper
import io.m100.anfr.openbarres.viewmodel.AntennasQuery
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.realm.Realm

class ApiHelper(
    private val context: Context,
    private val preferenceHelper: PreferenceHelper,
    private val dhHelper: DHHelper,
    private val apiOpenBarres: ApiOpenBarres,
    private val apiOpenBarresLogged: ApiOpenBarresLogged,
    private val apiOpenBarresAnfr: ApiOpenBarresAnfr
) {

    /**
     * Sends dhHelper.A in decimal form together with the platform string resource. The Completable
     * finishes when the consent Observable completes, because ignoreElements drops the responses
     * and keeps only their side effects and errors.
     */
    fun acceptCgu(): Completable = apiOpenBarres
        .sendUserConsent(PostCgu(
            dhHelper.A.toString(),
            context.getString(R.string.platform)
        ))
        .doOnNext {
            // toBigInteger throws NumberFormatException on a non-numeric key. The Completable then
            // errors, and the two preference writes below do not happen.
            dhHelper.B = it.key.toBigInteger()
            preferenceHelper.idConsent = it.id
            preferenceHelper.serverKey = dhHelper.privateKey.toString()
        }
        .ignoreElements()

    // Search antennas around the query position, page starting at `start`
    fun getAntennes(query: AntennasQuery, start: Int): Flowable<ResponseAntenne> =
        apiOpenBarresAnfr.getAntennes(
            context.getString(R.string.data_set_record),
            "En+service",
            "Techniquement+opérationnel",
            String.format(
                "%s,%s,%s",
                query.latLng.latitude.toString(),
                query.latLng.longitude.toString(),
                query.distance.toString()
            ),
            RECORD_NUMBER_TO_QUERY,
            start
        )

    /**
     * The list is posted as one JSON array.
     */
    fun getShareLink(measures: List<MeasureShare>): Single<ResponseShare> =
        apiOpenBarresLogged.postShare(measures.toTypedArray())

    /**
     * Deletes every stored Sar before inserting the new one, so after the transaction the fetched
     * result is the only Sar in Realm.
     */
    fun getSarForManufacturerAndModel(manufacturer: String, model: String): Single<Sar> {
        return apiOpenBarresLogged.getSarForManufacturerAndModel(
            manufacturer = manufacturer,
            model = model
        ).doOnSuccess { sar ->
            Realm.getDefaultInstance().use {
                it.executeTransaction {
                    it.delete(Sar::class.java)
                    it.insert(sar)
                }
            }
        }
    }

    /**
     * Queries with this device's Build values. Nothing is deleted first, so stored news objects
     * absent from the new response stay in Realm.
     */
    fun getNews(): Single<List<News>> {

        return apiOpenBarres.getNews(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL
        ).doOnSuccess { news ->
            Realm.getDefaultInstance().use {
                it.executeTransaction {
                    it.insertOrUpdate(news)
                }
            }
        }
    }

    /**
     * Replaces only the rows tagged with locationCode "fr". The children in each row's systems
     * list are removed before the rows themselves, as Realm does not cascade deletes.
     */
    fun getFranceGraphData(): Single<List<GraphicData>> {

        val franceCountryCode = "fr"
        return apiOpenBarresLogged.getCountryData(countryCode = franceCountryCode)
            .doOnSuccess { data ->
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        val results = realm
                            .where(GraphicData::class.java)
                            .equalTo("locationCode", franceCountryCode)
                            .findAll()

                        // delete children first
                        results.map { it.systems }.forEach { it.deleteAllFromRealm() }
                        results.deleteAllFromRealm()

                        // The next refresh finds old rows only through this field, so untagged
                        // rows would escape its delete and accumulate.
                        data.forEach {
                            it.locationCode = franceCountryCode
                        }
                        realm.insertOrUpdate(data)
                    }
                }
            }
    }

    /**
     * The delete covers every Location5GData, not just the one for this insee, so the cache holds
     * only the latest city response.
     */
    fun getCityData(insee: String): Single<Location5GData> {
        return apiOpenBarresLogged.getCityData(insee = insee)
            .doOnSuccess { data ->
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        val results = realm
                            .where(Location5GData::class.java)
                            .findAll()

                        // delete children first
                        results.map { it.operators }.forEach {
                            // Deletion runs innermost first: each operator's systems, then the
                            // operators, then the cities. Once a parent is gone, its lists can no
                            // longer be reached.
                            it.map { operator -> operator.systems }.forEach {system ->
                                system.deleteAllFromRealm()
                            }
                            it.deleteAllFromRealm()
                        }
                        results.deleteAllFromRealm()

                        realm.insertOrUpdate(data)
                    }
                }
            }
    }

    /**
     * Same replacement as getCityData, but the city is found by reverse geocoding. Both calls
     * share one cache, so whichever succeeds last is what Realm keeps.
     */
    fun getCityDataFromLatLng(lat: Double,lng: Double): Single<Location5GData> {
        return apiOpenBarresLogged.getReverseGeocoding(lat,lng)
            .doOnSuccess { data ->
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        val results = realm
                            .where(Location5GData::class.java)
                            .findAll()

                        // delete children first
                        results.map { it.operators }.forEach {
                            it.map { operator -> operator.systems }.forEach {system ->
                                system.deleteAllFromRealm()
                            }
                            it.deleteAllFromRealm()
                        }
                        results.deleteAllFromRealm()

                        realm.insertOrUpdate(data)
                    }
                }
            }
    }

    /**
     * Pass-through calls without caching; nothing is written to Realm.
     */
    fun getSupportData(supportId: String, operator: String, generation: String, withInactive: Boolean):
            Single<List<SupportData>> {
        return apiOpenBarresLogged.getSupportData(
            supportId, operator, generation, withInactive
        )
    }

    fun getCitiesForName(name: String): Single<List<CityAntennas5G>> {
        return apiOpenBarresLogged.getCitiesForName(name)
    }

    /**
     * Six arguments are forwarded positionally, so the order declared here must match the service
     * method's parameter order.
     */
    fun getNearSupport(
        latitude: Double, longitude: Double, generation: String, operator: String, bandTable: String, radio: String
    ): Single<List<NearSupport>> {
        return apiOpenBarresLogged.getNearSupport(
            latitude, longitude, generation, operator, bandTable, radio
        )
    }
}
