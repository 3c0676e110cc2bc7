/*
 * Shows a saved trip and lets the user rename it. The nested StateViewModel runs an async Realm
 * query for the trip with the given id, and once the query has loaded it pushes ShowData into its
 * event state. The Factory passes the id, the initial Load state and the application to it.
 * onViewCreated builds that factory from the TRIP_ID argument unless one was set beforehand, gets
 * the activity-scoped view model and renders each ShowData state. Rename writes the edited title
 * inside a Realm transaction and finishes the activity; cancel only finishes it.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rx.ReplayingShare
import fr.velnerel.kotlintools.ext.text
import fr.velnerel.rxtools.ext.fromIOToMain
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.TRIP_ID
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.reactivex.Flowable
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class FragmentTripEdit : AbstractFragment() {

    class StateViewModel(tripId: Long, state: State, application: Application) :
            AbstractStateViewModel<State>(state, application) {

        /**
         * The isLoaded filter skips emissions made before the async query completes. If no trip
         * has the id, first() throws and the stream ends in the Timber error callback.
         * ReplayingShare shares one query and replays the latest trip to later subscribers.
         */
        private val trip: Flowable<Trip> = this.realm
                .where(Trip::class.java)
                .equalTo("id", tripId)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded }
                .map {
                    it.first()
                }.compose(ReplayingShare.instance())

        init {
            this.trip.subscribe({
                // Each trip emission, including later changes, pushes a new ShowData.
                this.eventState.onNext(State.ShowData(it))
            }, {
                Timber.e(it)
            }).addTo(this.disposables)
        }

        class Factory(val tripId: Long, private val defaultState: State, private val application: Application) : ViewModelProvider.Factory {

            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                // Only StateViewModel or one of its supertypes is accepted; any other class
                // throws.
                return if (!modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    throw IllegalArgumentException("Unknown ViewModel class")
                } else StateViewModel(this.tripId, this.defaultState, this.application) as V
            }
        }
    }

    sealed class State {
        object Load : State()
        data class ShowData(val trip: Trip) : State()
    }

    private lateinit var viewModelState: StateViewModel

    /**
     * A factory assigned before onViewCreated is used as is; null means one is built from the
     * arguments.
     */
    var viewModelStateFactory: StateViewModel.Factory? = null

    override fun getLayoutId(): Int = R.layout.fragment_trip_edit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (this.viewModelStateFactory == null) {
            this.viewModelStateFactory = StateViewModel.Factory(this.requireArguments().getLong(TRIP_ID), State.Load, this.requireActivity().application)
        }

        // The view model is scoped to the activity, so it is reused by later fragment instances in
        // that activity.
        this.viewModelState = ViewModelProviders
                .of(requireActivity(), viewModelStateFactory!!)
                .get(StateViewModel::class.java)

        // The Load state matches no branch and is ignored; only ShowData updates the views.
        this.viewModelState.stateObs.fromIOToMain().subscribe { state: State? ->
            when (state) {
                is State.ShowData -> this.manageStateShowData(state.trip)
            }
        }.addTo(disposables)

        this.requireView().findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener {
            this@FragmentTripEdit.activity?.finish()
        }
    }

    private fun manageStateShowData(trip: Trip) {
        this.requireView().findViewById<AppCompatTextView>(R.id.textViewTripName).text = trip.name

        this.requireView().findViewById<AppCompatEditText>(R.id.editTextTripTitle).setText(trip.name)

        this.requireView().findViewById<AppCompatButton>(R.id.buttonRename).setOnClickListener {
            // An empty title makes the button do nothing.
            if (this.requireView().findViewById<AppCompatEditText>(R.id.editTextTripTitle).text().isNotEmpty()) {
                // If realm is null, nothing is written, but the activity still finishes.
                this@FragmentTripEdit.realm?.executeTransaction {
                    // Assigning to the trip inside the transaction is what saves the new name.
                    trip.name = this@FragmentTripEdit.requireView().findViewById<AppCompatEditText>(R.id.editTextTripTitle).text.toString()
                }
                this@FragmentTripEdit.activity?.finish()
            }
        }
    }
}
