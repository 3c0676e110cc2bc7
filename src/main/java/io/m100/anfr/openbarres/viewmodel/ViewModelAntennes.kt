/*
 * Holds the antenna filter in LiveData as a pair of selected operators and networks, and turns it
 * into the operator and network strings sent to ApiHelper. When exactly one operator or network is
 * selected, that entry's name is used. Any other size, or no filter yet, falls back to the
 * AntennasQuery values for near-support searches and to empty strings for support details.
 * setDefaultOperatorAndNetwork fills the filter only while none is set, and clearFilters selects
 * every operator and network.
 */
package io.m100.anfr.openbarres.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import io.m100.anfr.openbarres.model.NetworkAnfr
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.model.Record
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.rest.model.NearSupport
import io.m100.anfr.openbarres.rest.model.SupportData
import io.reactivex.Single
import org.kodein.di.generic.instance

class ViewModelAntennes(app: Application) : AbstractViewModel(app) {

    private val apiHelper: ApiHelper by instance()

    private var recordsList: List<Record> = listOf()
    val selectedOperatorNetwork = MutableLiveData<Pair<List<Operator>, List<NetworkAnfr>>?>(null)

    fun onOperatorAndNetworkSelected(operators: List<Operator>, networks: List<NetworkAnfr>) {
        selectedOperatorNetwork.postValue(
            Pair(
                operators,
                networks
            )
        )
    }

    fun setDefaultOperatorAndNetwork(context: Context, operatorName: String?, network: String?) {
        // This reads .value, which a postValue still pending from an earlier call has not yet set.
        if (selectedOperatorNetwork.value == null) {
            val operators = mutableListOf<Operator>()
            // If no operator matches the name, the operator list stays empty while every network
            // is selected.
            Operator.getOperatorFromName(context, operatorName ?: "")?.let {
                operators.add(it)
            }

            val networks = NetworkAnfr.values().toList()
            selectedOperatorNetwork.postValue(
                Pair(
                    operators,
                    networks
                )
            )
        }
    }

    fun clearFilters() {
        selectedOperatorNetwork.postValue(
            Pair(
                Operator.values().toList(),
                NetworkAnfr.values().toList()
            )
        )
    }

    fun getSelectedOperator(context: Context, query: AntennasQuery): String {
        return selectedOperatorNetwork.value?.first
            .run {
                // Example: [X] gives X.nameOperatorFromWeb; an empty list, two operators or a null
                // filter give query.operatorNormalized(context).
                if (this?.size == 1) {
                    this.first().nameOperatorFromWeb
                } else {
                    query.operatorNormalized(context)
                }
            }
    }

    fun getSelectedNetwork(context: Context, query: AntennasQuery): String {
        return selectedOperatorNetwork.value?.second
            .run {
                if (this?.size == 1) {
                    // nameNetwork is passed to getString, so it holds a string resource id.
                    context.getString(this.first().nameNetwork)
                } else {
                    query.network
                }
            }

    }


    fun getNearAntennaSupport(
        query: AntennasQuery,
        operator: String,
        network: String
    ): Single<List<NearSupport>> {
        // The API call takes network before operator, the reverse of this method's parameter
        // order.
        return apiHelper.getNearSupport(
            query.latLng.latitude,
            query.latLng.longitude,
            network,
            operator,
            query.bandTable,
            query.radio
        )
    }

    fun getSupportData(context: Context, supportId: String): Single<List<SupportData>> {
        val selectedOperator =
            selectedOperatorNetwork.value?.first?.run {
                // Unlike getSelectedOperator, there is no query to fall back on, so anything but a
                // single selection sends an empty string.
                if (this.size == 1) {
                    this.first().nameOperatorFromWeb
                } else {
                    ""
                }
            } ?: ""

        val selectedNetwork =
            selectedOperatorNetwork.value?.second
                .run {
                    if (this?.size == 1) {
                        context.getString(this.first().nameNetwork)
                    } else {
                        ""
                    }
                }

        // Passes false as the last argument, where Deployment5gViewModel.getSupportData passes
        // true.
        return apiHelper.getSupportData(
            supportId,
            selectedOperator,
            selectedNetwork,
            false
        )
    }

    fun clearData() {
        // recordsList is not read anywhere in this class; this only resets it.
        recordsList = listOf()
    }
}
