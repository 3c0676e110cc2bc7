/*
 * Shows the terms-acceptance screen and sends the user's acceptance to the server through a view
 * model. The button tap calls StateViewModel.acceptCGU, which emits states on its Rx stream. The
 * fragment observes that stream on the main thread and maps each state to the UI: a spinner while
 * loading, a toast on error, a dialog when there is no network, and the telephony screen on
 * success. isInProgress and dialogNoNetwork carry UI state between these handlers, so returning to
 * WaitState can undo whatever the earlier states started.
 */
package io.m100.anfr.openbarres.fragment

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import fr.velnerel.rxtools.ext.fromIO
import fr.velnerel.rxtools.ext.fromIOToMain
import fr.velnerel.rxtools.ext.toIO

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityAcceptTelephony
import io.m100.anfr.openbarres.activity.ActivityCGU
import io.m100.anfr.openbarres.ext.hasNetwork
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.reactivex.rxkotlin.addTo

import org.kodein.di.generic.instance

import timber.log.Timber

/**
 * First page, ask approve CGU
 *
 */
class FragmentAcceptCGU : AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_accept_cgu

    private lateinit var viewModelState: StateViewModel
    /**
     * Public and nullable so a factory can be assigned before the view is created; when it is
     * still null, onViewCreated builds one that starts in WaitState.
     */
    var viewModelStateFactory: StateViewModel.Factory? = null
    private var dialogNoNetwork: AlertDialog? = null
    /**
     * True from manageStateLoad until the next manageStateWait, so revertAnimation is called only
     * after startAnimation has run.
     */
    private var isInProgress = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init view model
        if (viewModelStateFactory == null) {
            viewModelStateFactory =
                StateViewModel.Factory(State.WaitState, requireActivity().application)
        }
        // ViewModelProviders.of(this, …) scopes the model to this fragment, so the factory is used
        // only when no instance exists yet and the state outlives configuration changes.
        viewModelState =
            ViewModelProviders.of(this, viewModelStateFactory!!).get(StateViewModel::class.java)

        // manage wizard state
        viewModelState.stateObs
            .fromIOToMain()
            .subscribe { state ->
                state?.let {
                    // Null states are skipped by let; the when covers every subclass of the sealed
                    // State.
                    when (it) {
                        is State.LoadState -> manageStateLoad()
                        is State.WaitState -> manageStateWait()
                        is State.GoNextState -> manageStateNext()
                        is State.NoNetworkState -> manageStateNoNetwork()
                        is State.ErrorState -> manageStateError(it.errorMessage)
                    }
                }
            }
            .addTo(disposables)

        // listener
        view.findViewById<CircularProgressButton>(R.id.buttonApprove).setOnClickListener {
            viewModelState.acceptCGU()
        }
        view.findViewById<AppCompatButton>(R.id.textViewAcceptCGU).setOnClickListener {
            startActivity(Intent(context, ActivityCGU::class.java))
        }
    }

    private fun manageStateLoad() {
        isInProgress = true
        requireView().findViewById<CircularProgressButton>(R.id.buttonApprove).startAnimation()
    }

    private fun manageStateError(errorMessage: String?) {
        Toast.makeText(
            requireActivity(),
            getString(R.string.generic_error) + " " + errorMessage,
            Toast.LENGTH_SHORT
        ).show()
        // Falling back to the wait handling stops the spinner and closes any open no-network
        // dialog after the toast; a null message still prints, e.g. "<generic error> null".
        manageStateWait()
    }

    private fun manageStateWait() {
        if (isInProgress) {
            requireView().findViewById<CircularProgressButton>(R.id.buttonApprove).revertAnimation()
            isInProgress = false
        }
        // Closes the dialog opened by manageStateNoNetwork once the state is back to waiting, for
        // example after its Continue button is tapped.
        dialogNoNetwork?.dismiss()
    }

    private fun manageStateNext() {
        startActivity(Intent(context, ActivityAcceptTelephony::class.java))
        // Finishing the host means Back from the telephony screen does not return to this one.
        activity?.finish()
    }

    private fun manageStateNoNetwork() {
        // The reference is kept so manageStateWait can dismiss it; Continue sets the view model's
        // state back to WaitState.
        dialogNoNetwork = AlertDialog.Builder(context)
            .setMessage(R.string.generic_no_network)
            .setPositiveButton(R.string.generic_continue) { _, _ ->
                viewModelState.state = State.WaitState
            }
            .show()
    }

    // State
    sealed class State {
        object LoadState : State()
        object WaitState : State()
        object NoNetworkState : State()
        data class ErrorState(val errorMessage: String?) : State()
        object GoNextState : State()
    }

    // viewModel
    @Suppress("UNCHECKED_CAST")
    open class StateViewModel(state: State, application: Application) :
        AbstractStateViewModel<State>(state, application) {

        /**
         * Resolved through the Kodein instance() delegate rather than passed in by the factory.
         */
        private val apiHelper: ApiHelper by instance()

        /**
         * With a network it emits LoadState first, then GoNextState when the request completes or
         * ErrorState with the throwable's message when it fails; without a network it emits only
         * NoNetworkState and sends no request.
         */
        open fun acceptCGU() {
            if (context.hasNetwork) {
                eventState.onNext(State.LoadState)
                apiHelper.acceptCgu()
                    .fromIO()
                    .toIO()
                    .subscribe({
                        eventState.onNext(State.GoNextState)
                    }) { e: Throwable ->
                        Timber.e(e)
                        // e.message can be null, and ErrorState accepts that.
                        eventState.onNext(State.ErrorState(e.message))
                    }
                    .addTo(disposables)
            } else {
                eventState.onNext(State.NoNetworkState)
            }
        }

        // factory
        open class Factory(private val default: State, private val application: Application) :
            ViewModelProvider.Factory {
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                // create(StateViewModel::class.java) returns a new model seeded with the stored
                // default state and application; any class that StateViewModel cannot be assigned
                // to ends in the exception below.
                if (modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    return StateViewModel(default, application) as V
                }
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
