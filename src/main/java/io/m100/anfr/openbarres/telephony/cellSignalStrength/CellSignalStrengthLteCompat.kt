/*
 * Version-guarded getters for LTE signal quality values: each returns the platform reading on
 * Android O and later and null below it, so callers handle older systems with a null check.
 */
package io.m100.anfr.openbarres.telephony.cellSignalStrength

import android.os.Build
import android.telephony.CellSignalStrengthLte

val CellSignalStrengthLte.cqiCompat: Int? get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) cqi else null
}

val CellSignalStrengthLte.rsrqCompat: Int? get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) rsrq else null
}


val CellSignalStrengthLte.rssnrCompat: Int? get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) rssnr else null
}
