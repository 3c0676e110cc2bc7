/*
 * Drives a permission-accept screen through a three-state view-model. The continue and skip
 * buttons only set the state, and handlers run from the observed state stream on the main thread.
 * TryAccept starts the button's progress animation and calls the subclass's requestPermission.
 * WaitState reverts that animation only if TryAccept started it. GoNextState calls the subclass's
 * startNext and then finishes the hosting activity.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Application
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.utils.PreferenceHelper
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.reactivex.rxkotlin.addTo

import org.kodein.di.generic.instance

abstract class AbstractFragmentAcceptPermission : AbstractFragment() {

    /**
     * Public and nullable so another factory can be set before onViewCreated; if none is set, a
     * default that starts in WaitState is built.
     */
    var viewModelStateFactory: StateViewModel.Factory? = null

    protected val preferenceHelper: PreferenceHelper by instance()
    protected lateinit var viewModelState: StateViewModel

    /**
     * Records that the continue button's animation is running, so that WaitState calls
     * revertAnimation only after a TryAccept and not on the initial state.
     */
    private var isInProgress: Boolean = false

    sealed class State {
        object TryAccept : State()
        object WaitState : State()
        object GoNextState : State()
    }

    open class StateViewModel(state: State, application: Application) : AbstractStateViewModel<State>(state, application) {

        open class Factory(private val default: State, private val application: Application) : ViewModelProvider.Factory {
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                // Accepts StateViewModel or any supertype of it; any other requested class throws
                // instead of getting a wrongly cast instance.
                return if (!modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    throw IllegalArgumentException("Unknown ViewModel class")
                } else {
                    @Suppress("UNCHECKED_CAST")
                    StateViewModel(default, application) as V
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Built once and kept in the field, so a recreated view reuses the same factory.
        if (viewModelStateFactory == null) {
            viewModelStateFactory = StateViewModel.Factory(State.WaitState, requireActivity().application)
        }
        viewModelState = ViewModelProviders.of(this, viewModelStateFactory)
            .get(StateViewModel::class.java)

        viewModelState.stateObs
            .fromIOToMain()
            .subscribe {
                when (it) {
                    State.WaitState -> {
                        manageStateWait()
                    }
                    State.TryAccept -> {
                        manageStateTryAccept()
                    }
                    State.GoNextState -> {
                        manageStateNext()
                    }
                }
            }
            .addTo(disposables)


        requireView().findViewById<CircularProgressButton>(R.id.buttonContinue).apply {
            setOnClickListener {
                // The click only changes the state; the animation and the permission request
                // happen in the state observer.
                viewModelState.state = State.TryAccept
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.buttonPass).apply {
            setOnClickListener {
                viewModelState.state = State.GoNextState
            }
        }



    }

    private fun manageStateTryAccept() {
        requireView().findViewById<CircularProgressButton>(R.id.buttonContinue).startAnimation()
        // Set before requestPermission so that a later move back to WaitState knows to revert the
        // animation.
        isInProgress = true
        requestPermission()
    }

    private fun manageStateNext() {
        startNext()
        // The safe call skips finishing when the fragment is no longer attached to an activity.
        activity?.finish()
    }

    private fun manageStateWait() {
        if (isInProgress) {
            requireView().findViewById<CircularProgressButton>(R.id.buttonContinue).revertAnimation()
            isInProgress = false
        }
    }

    protected abstract fun requestPermission()

    protected abstract fun startNext()

}
