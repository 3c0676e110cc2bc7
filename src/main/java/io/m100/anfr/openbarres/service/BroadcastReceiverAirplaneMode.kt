/*
 * Publishes the current airplane-mode state to Events.eventAirplaneModeIsActive whenever a
 * broadcast arrives, reading that state from the context rather than from the intent.
 */
package io.m100.anfr.openbarres.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.isAirplaneModeActive

class BroadcastReceiverAirplaneMode : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // With a null context nothing is emitted.
        context?.let {
            Events.eventAirplaneModeIsActive.onNext(
                context.isAirplaneModeActive()
            )
        }
    }
}
