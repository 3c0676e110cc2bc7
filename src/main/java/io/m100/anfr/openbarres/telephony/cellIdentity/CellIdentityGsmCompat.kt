/*
 * Extension properties that read a GSM cell's MCC and MNC as strings and its ARFCN and BSIC as
 * nullable ints, using whichever getters the running Android version offers.
 */
package io.m100.anfr.openbarres.telephony.cellIdentity

import android.os.Build
import android.telephony.CellIdentityGsm

val CellIdentityGsm.mncCompat: String
get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later a missing code becomes an empty string, so callers always get a
            // non-null String; below that the integer getter is converted to text.
            this.mncString ?: ""
        } else this.mnc.toString()
    }

val CellIdentityGsm.mccCompat: String
get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mccString ?: ""
        } else this.mcc.toString()
    }

val CellIdentityGsm.arfcnCompat: Int?
    get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.arfcn
    } else null
}

/**
 * Like ARFCN, BSIC is null below API 24 and read directly from API 24 on.
 */
val CellIdentityGsm.bsicCompat : Int?
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.bsic
        } else null
    }
