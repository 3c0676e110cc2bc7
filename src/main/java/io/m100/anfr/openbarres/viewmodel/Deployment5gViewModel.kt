/*
 * Drives the 5G deployment screen: at start it selects the operator matching the SIM, then loads
 * figures for the device's last position when fine location is granted, or else for the current
 * selection. Each loader sends an API request and, in doFinally, reads the matching rows back from
 * realm and posts them. Observers therefore get stored data whether the request succeeded or
 * failed. selectedInsee is the shared state: empty means France-wide figures, otherwise one
 * city's, and every selection change ends in getData.
 */
package io.m100.anfr.openbarres.viewmodel

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.geometry.LatLng
import fr.velnerel.rxtools.ext.fromIOToMain
import io.m100.anfr.openbarres.DEFAULT_CENTER_CAMERA_MAP
import io.m100.anfr.openbarres.ext.telephonyManager
import io.m100.anfr.openbarres.model.GraphicData
import io.m100.anfr.openbarres.model.Location5GData
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.rest.model.SupportData
import io.m100.anfr.openbarres.utils.getLastLocation
import io.reactivex.Single
import io.reactivex.rxkotlin.addTo
import org.kodein.di.generic.instance
import timber.log.Timber

class Deployment5gViewModel(app: Application) : AbstractViewModel(app) {

    private val apiHelper: ApiHelper by instance()

    /**
     * An empty string means no city is selected; getData branches on it.
     */
    var selectedInsee: String = ""
    val graphDatas = MutableLiveData<List<GraphicData>>()
    val location = MutableLiveData<LatLng>(DEFAULT_CENTER_CAMERA_MAP)
    val selectedCityName = MutableLiveData<String>()
    val selectedCityShape = MutableLiveData<String>()
    val selectedOperator = MutableLiveData<Operator?>(null)

    init {
        val telephonyManager = context.applicationContext.telephonyManager
        val op = telephonyManager.simOperatorName
        // The SIM operator name picks the initial operator; a name that matches no operator gives
        // a null selection.
        onOperatorSelected(Operator.getOperatorFromName(context, op))

        // selectedInsee is still empty here, so each fallback call to getData loads France-wide
        // figures.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLastLocation(context)
                .addOnFailureListener {
                    getData()
                }
                .addOnSuccessListener {
                    // The last location can be null, so that case falls back to getData as well.
                    if (it != null) {
                        getCityDataFromLatLng(it.latitude, it.longitude)
                    } else {
                        getData()
                    }
                }
        } else {
            getData()
        }

    }

    /**
     * Example: selectedInsee "" goes to getFranceData; any other value is sent as the code to
     * getCityData.
     */
    private fun getData() {
        if(selectedInsee.isEmpty()){
            getFranceData()
        } else {
            getCityData(selectedInsee)
        }
    }

    private fun getCityDataFromLatLng(lat: Double, lng: Double) {
        apiHelper.getCityDataFromLatLng(lat, lng)
            .fromIOToMain()
            .doFinally {
                // All stored Location5GData rows are read, with no filter on position. Each row
                // goes through onCitySelected, which sets selectedInsee and calls getData, so each
                // row starts a getCityData request. With two rows, the second row's code and name
                // remain selected.
                realm
                    .where(Location5GData::class.java)
                    .findAll()
                    .run {
                        realm.copyFromRealm(this)
                    }.map {
                        onCitySelected(it.insee, it.name ?: "")
                        graphDatas.postValue(it.operators)
                        location.postValue(LatLng(it.latitude, it.longitude))
                        selectedCityShape.postValue(it.shape ?: "")
                    }
            }
            .subscribe({
                // Nothing to do
            }, {
                Timber.e(it)
            }).addTo(disposables)
    }

    private fun getCityData(insee: String) {
        apiHelper.getCityData(insee = insee)
            .fromIOToMain()
            .doFinally {
                // Only the stored row of this insee is posted: after a failed request, another
                // city's stored figures are not posted for this one.
                realm
                    .where(Location5GData::class.java)
                    .equalTo("insee", insee)
                    .findAll()
                    .run {
                        realm.copyFromRealm(this)
                    }.map {
                        graphDatas.postValue(it.operators)
                        location.postValue(LatLng(it.latitude, it.longitude))
                        selectedCityShape.postValue(it.shape ?: "")
                    }
            }
            .subscribe({
                // Nothing to do
            }, {
                Timber.e(it)
            }).addTo(disposables)
    }

    private fun getFranceData() {
        apiHelper.getFranceGraphData()
            .fromIOToMain()
            .doFinally {
                // Only graph rows stored under locationCode "fr" are read and posted as one list.
                realm
                    .where(GraphicData::class.java)
                    .equalTo("locationCode", "fr")
                    .findAll()
                    .run {
                        realm.copyFromRealm(this)
                    }
                    .let {
                        graphDatas.postValue(it)
                        // Posting an empty string replaces any shape left from a previously
                        // selected city.
                        selectedCityShape.postValue("")
                    }
            }
            .subscribe({
                // Nothing to do
            }, {
                Timber.e(it)
            }).addTo(disposables)
    }

    /**
     * Passes true as the last argument, where ViewModelAntennes.getSupportData passes false;
     * nothing runs until the caller subscribes.
     */
    fun getSupportData(supportId: String, operator: String, generation: String): Single<List<SupportData>> {
        return apiHelper.getSupportData(
            supportId,
            operator,
            generation,
            true
        )
    }

    /**
     * The code is stored before getData runs, so getData takes the city branch for this code.
     */
    fun onCitySelected(insee: String, name: String) {
        this.selectedInsee = insee
        this.selectedCityName.postValue(name)
        getData()
    }

    fun onOperatorSelected(operator: Operator?) {
        this.selectedOperator.postValue(operator)
    }

    /**
     * Resets the selection and camera position, then getData loads France-wide figures because
     * selectedInsee is now empty.
     */
    fun clearCity() {
        this.selectedInsee = ""
        this.selectedCityName.postValue("")
        this.location.postValue(DEFAULT_CENTER_CAMERA_MAP)
        getData()
    }

    /**
     * Does the same resets as clearCity and also clears the operator, but it starts no loading.
     */
    fun clear() {
        this.selectedInsee = ""
        this.selectedCityName.postValue("")
        this.location.postValue(DEFAULT_CENTER_CAMERA_MAP)
        this.onOperatorSelected(null)
    }
}
