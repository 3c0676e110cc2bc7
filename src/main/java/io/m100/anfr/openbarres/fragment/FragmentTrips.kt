/*
 * Shows the stored trips as a list, with a progress bar while loading and an empty view when there
 * are none. An activity-scoped view model runs a Realm query for all trips, highest id first, and
 * reports each loaded result as a ShowData state, or Empty on error. The fragment observes those
 * states and toggles the three views to match. It turns an empty ShowData back into Empty itself,
 * and tapping a trip opens its detail activity.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rx.ReplayingShare
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.rxtools.ext.fromIOToMain
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityTrip
import io.m100.anfr.openbarres.adapter.AdapterTrips
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.reactivex.Flowable
import io.reactivex.rxkotlin.addTo
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_trips.*
import timber.log.Timber

class FragmentTrips : AbstractFragment() {

    private lateinit var viewModelState: StateViewModel

    /**
     * Public and nullable so another factory can be set before onViewCreated; only when nothing
     * was set does the fragment build the default one, which starts in Load.
     */
    var viewModelStateFactory: StateViewModel.Factory? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (viewModelStateFactory == null) {
            viewModelStateFactory = StateViewModel.Factory(
                State.Load,
                requireActivity().application
            )
        }
        // Scoped to the activity, so the same view model and its Realm query outlive this
        // fragment's view and are reused when the fragment is recreated; the factory and its
        // default state only matter the first time.
        viewModelState =
                ViewModelProviders.of(requireActivity(), viewModelStateFactory).get(StateViewModel::class.java)

        viewModelState.stateObs.fromIOToMain()
            .subscribe {
                when (it) {
                    State.Load -> manageStateLoad()
                    is State.ShowData -> manageStateShowData(it.trips)
                    State.Empty -> manageStateEmpty()
                }
            }.addTo(disposables)
    }

    override fun getLayoutId(): Int = R.layout.fragment_trips

    fun manageStateLoad() {
        recyclerViewTrips.gone()
        progressBar.show()
        emptyView.gone()
    }

    fun manageStateEmpty() {
        recyclerViewTrips.gone()
        progressBar.gone()
        emptyView.show()
    }

    fun manageStateShowData(trips: List<Trip>) {
        // An empty query result becomes the Empty state rather than an empty list, so the user
        // sees the empty view.
        if (trips.isEmpty()) {
            viewModelState.state = State.Empty
        } else {
            recyclerViewTrips.show()
            progressBar.gone()
            emptyView.gone()
            // A new adapter is set on every ShowData, and a tapped trip opens its detail screen by
            // its id.
            recyclerViewTrips.adapter = AdapterTrips(requireContext(), trips) {
                startActivity(
                    ActivityTrip.getIntent(
                        requireContext(),
                        it.id
                    )
                )
            }
        }
    }

    /**
     * ||--------------------------------------------------------------------------------------------------------------------||
     * ||                                                      MODEL VIEW                                                    ||
     * ||--------------------------------------------------------------------------------------------------------------------||
     */

    open class StateViewModel(
        default: State,
        application: Application
    ) : AbstractStateViewModel<State>(default, application) {

        /**
         * findAllAsync first yields results that are not loaded yet, and the filter drops them;
         * ReplayingShare shares one upstream subscription and hands later subscribers the last
         * loaded list at once.
         */
        private val trips: Flowable<List<Trip>> = realm.where(Trip::class.java)
            .sort(Trip::id.name, Sort.DESCENDING)
            .findAllAsync()
            .asFlowable()
            .filter { it.isLoaded }
            .compose(ReplayingShare.instance())

        init {
            trips.subscribe({ trips ->
                eventState.onNext(State.ShowData(trips))
            }, {
                eventState.onNext(State.Empty)
                Timber.e(it)
            })
                .addTo(disposables)
        }

        open class Factory(
            private val default: State,
            private val application: Application
        ) : ViewModelProvider.Factory {

            override fun <V : ViewModel?> create(modelClass: Class<V>): V {
                if (modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    @Suppress("UNCHECKED_CAST")
                    return StateViewModel(default, application) as V
                }
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }

    sealed class State {
        object Load : State()
        data class ShowData(val trips: List<Trip>) : State()
        object Empty : State()
    }
}
