/*
 * Third onboarding step: it requests fine location through RxPermissions, publishes the granted
 * flag on Events.eventPermissionGeoloc and sets the view model to GoNextState. startNext then
 * stores that onboarding is finished and opens ActivityMain.
 */
package io.m100.anfr.openbarres.fragment

import android.Manifest
import android.content.Intent

import com.tbruyelle.rxpermissions2.RxPermissions

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.event.Events
import io.reactivex.rxkotlin.addTo

/**
 * Third page, ask enable location service
 *
 */
class FragmentAcceptLocation : AbstractFragmentAcceptPermission() {

    override fun getLayoutId(): Int = R.layout.fragment_accept_location

    override fun requestPermission() {
        // RX permission request
        RxPermissions(requireActivity())
            .request(Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe { granted: Boolean ->
                // notify application
                Events.eventPermissionGeoloc.onNext(granted)
                if (granted) {
                    viewModelState.state = State.GoNextState
                } else {
                    viewModelState.state = State.GoNextState
                }
            }
            .addTo(disposables)
    }

    override fun startNext() {
        // Written before ActivityMain starts, so the preference already says onboarding is done
        // when the main screen runs.
        preferenceHelper.hasFinishOnBoarding = true
        startActivity(Intent(context, ActivityMain::class.java))
    }
}
