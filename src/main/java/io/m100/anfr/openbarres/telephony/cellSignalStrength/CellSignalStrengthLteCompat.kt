package io.m100.anfr.openbarres.telephony.cellSignalStrength

import android.os.Build
import android.telephony.CellSignalStrengthLte

/**
 * CQI, RSRQ and RSSNR are read only on API 26 and later; older releases get null.
 */
fun CellSignalStrengthLte.getCqiCompat(): Int? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) cqi else null
}

fun CellSignalStrengthLte.getRsrqCompat(): Int? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) rsrq else null
}


fun CellSignalStrengthLte.getRssnrCompat(): Int? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) rssnr else null
}
