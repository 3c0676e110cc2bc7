/*
 * Searches cities by name through the API helper and publishes the matching results in
 * searchedCities for observers.
 */
package io.m100.anfr.openbarres.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.rest.model.CityAntennas5G
import io.reactivex.rxkotlin.addTo

import org.kodein.di.generic.instance

import timber.log.Timber

class CitySearchViewModel(application: Application) : AbstractViewModel(application) {

    private val apiHelper: ApiHelper by instance()

    val searchedCities = MutableLiveData<List<CityAntennas5G>>()

    /**
     * Runs the request with fromIOToMain and posts the result to the LiveData. An error is only
     * logged, and the previous list stays. The subscription is disposed when the view model is
     * cleared.
     */
    fun searchCitiesForName(name: String) {
        apiHelper.getCitiesForName(name)
            .fromIOToMain()
            .subscribe({
                searchedCities.postValue(it)
            }, {
                Timber.e(it)
            })
            .addTo(disposables)
    }
}
