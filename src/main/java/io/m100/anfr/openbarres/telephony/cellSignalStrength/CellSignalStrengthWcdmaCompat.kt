/*
 * Reads Ec/No on Android R and later and returns null on older systems.
 */
package io.m100.anfr.openbarres.telephony.cellSignalStrength

import android.os.Build
import android.telephony.CellSignalStrengthWcdma

fun CellSignalStrengthWcdma.getEcNoCompat(): Int? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ecNo else null
}
