/*
 * Kotlin extensions that read network service state, find the snapped item of a RecyclerView, and
 * check whether location and airplane mode are on.
 */
package io.m100.anfr.openbarres

import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.telephony.ServiceState
import androidx.core.location.LocationManagerCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Maps the state code to its constant's name, with "---" for any code not listed.
 */
val ServiceState.stateString : String
    get() = when(this.state) {
        ServiceState.STATE_IN_SERVICE -> "STATE_IN_SERVICE"
        ServiceState.STATE_OUT_OF_SERVICE -> "STATE_OUT_OF_SERVICE"
        ServiceState.STATE_EMERGENCY_ONLY -> "STATE_EMERGENCY_ONLY"
        ServiceState.STATE_POWER_OFF -> "STATE_POWER_OFF"
        else -> "---"
    }

/**
 * Emergency-only counts as connected; out of service, power off and any other state do not.
 */
val ServiceState.connected : Boolean
    get() {
        return when(this.state) {
            ServiceState.STATE_IN_SERVICE -> true
            ServiceState.STATE_OUT_OF_SERVICE -> false
            ServiceState.STATE_EMERGENCY_ONLY -> true
            else -> false
        }
    }

/**
 * Returns NO_POSITION when there is no layout manager or the helper finds no snap view, for
 * example in an empty list.
 */
fun SnapHelper.getSnapPosition(recyclerView: RecyclerView): Int {
    val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
    val snapView = this.findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
    return layoutManager.getPosition(snapView)
}

fun Context.isLocationEnabled(): Boolean {
    val systemLocation = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return LocationManagerCompat.isLocationEnabled(systemLocation)
}

/**
 * Reads the airplane setting with a default of 0, meaning off, when it is absent; any nonzero
 * value counts as active.
 */
fun Context.isAirplaneModeActive(): Boolean {
    return Settings.System.getInt(
        this.contentResolver,
        Settings.Global.AIRPLANE_MODE_ON, 0
    ) != 0
}
