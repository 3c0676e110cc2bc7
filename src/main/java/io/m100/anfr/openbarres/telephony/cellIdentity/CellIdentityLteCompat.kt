/*
 * Extension properties that read an LTE cell's MCC and MNC as strings and its EARFCN as a nullable
 * int, choosing the getter by the running API level.
 */
package io.m100.anfr.openbarres.telephony.cellIdentity

import android.os.Build
import android.telephony.CellIdentityLte

val CellIdentityLte.mncCompat: String
get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mncString ?: ""
        } else this.mnc.toString()
    }

val CellIdentityLte.mccCompat: String
get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mccString ?: ""
        } else this.mcc.toString()
    }

/**
 * Null below API 24, which makes CellInfoLte.toCellInfoData report the band as "Lte UNSUPPORTED".
 */
val CellIdentityLte.earfcnCompat: Int?
    get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.earfcn
    } else null
}
