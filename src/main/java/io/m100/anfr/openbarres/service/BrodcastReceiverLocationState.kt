/*
 * Publishes whether location is enabled to Events.eventLocationIsEnable on every broadcast,
 * reading the state from the context and ignoring the intent.
 */
package io.m100.anfr.openbarres.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.isLocationEnabled

class BrodcastReceiverLocationState : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Events.eventLocationIsEnable.onNext(context.isLocationEnabled())
    }
}
