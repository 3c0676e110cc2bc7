package io.m100.anfr.openbarres.telephony.cellInfo

import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.TelephonyManager

import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.currentNetworkType

import timber.log.Timber

fun CellInfoCdma.toCellInfoData(telephonyManager: TelephonyManager): List<CellInfoData> {
    val cellIdentityCdma = this.cellIdentity
    val cellSignalStrengthCdma = this.cellSignalStrength
    // A var because, on API 29 and later, a TelephonyManager CDMA reading replaces this CellInfo
    // value for the registered cell when one is present.
    var dbm = cellSignalStrengthCdma.dbm

    Timber.d("*** CellInfoGsm ***")
    Timber.d("CellSignalStrengthCdma registerd = ${this.isRegistered} dbm = ${cellSignalStrengthCdma.dbm}")
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.isRegistered -> {
            // Only the first CDMA strength is used. If there is none, the CellInfo dbm is kept.
            val cellSignalStrengthCdma = telephonyManager.signalStrength?.getCellSignalStrengths(CellSignalStrengthCdma::class.java)?.firstOrNull()
            if (cellSignalStrengthCdma != null) {
                dbm = cellSignalStrengthCdma.dbm
                Timber.d("TelephonyManager dbm = $dbm")
            }
        }
    }
    
    // The base station id fills the cid slot. The band text is always "Cdma UNKNOWN".
    val cid = cellIdentityCdma.basestationId
    val cellConnectionStatusText = cellConnectionStatusText
    val isRegistered = this.isRegistered
    val networkType = telephonyManager.currentNetworkType

    // mcc, mnc and lac keep their defaults for CDMA cells
    return listOf(CellInfoData(cellConnectionStatusText, networkType, cid,
        dbm = dbm, bandTable = "Cdma UNKNOWN", isRegistered = isRegistered))
}
