/*
 * Second onboarding step: it requests READ_PHONE_STATE through RxPermissions, publishes the
 * granted flag on Events.eventPermissionTelephony and sets the view model to GoNextState.
 * startNext records that the telephony step has been passed and opens the location step.
 */
package io.m100.anfr.openbarres.fragment

import android.Manifest
import android.content.Intent

import com.tbruyelle.rxpermissions2.RxPermissions

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityAcceptLocation
import io.m100.anfr.openbarres.event.Events
import io.reactivex.rxkotlin.addTo

/**
 * Second page, ask enable telephony service
 *
 */
class FragmentAcceptTelephony : AbstractFragmentAcceptPermission() {

    override fun getLayoutId(): Int = R.layout.fragment_accept_telephony

    override fun requestPermission() {
        // RX permission request
        RxPermissions(requireActivity())
            .request(Manifest.permission.READ_PHONE_STATE)
            .subscribe { granted: Boolean ->
                // notify application
                Events.eventPermissionTelephony.onNext(granted)
                if (granted) {
                    viewModelState.state = State.GoNextState
                } else {
                    viewModelState.state = State.GoNextState
                }
            }
            .addTo(disposables)
    }

    override fun startNext() {
        // Stored before the location screen is launched, so the flag is set by the time that step
        // runs.
        preferenceHelper.hasFirstPassByTelephony = true
        startActivity(Intent(context, ActivityAcceptLocation::class.java))
    }
}
