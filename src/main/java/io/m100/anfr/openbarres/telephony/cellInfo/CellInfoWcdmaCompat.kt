/*
 * Converts an Android WCDMA (3G) cell report into a single CellInfoData entry. Signal level and
 * Ec/No start from the CellInfo itself. On Android Q and later, for the registered cell only, the
 * first WCDMA reading from the TelephonyManager overrides them. Identity fields come from the
 * platform or from the version-aware getters in the cellIdentity package, and the UARFCN also
 * selects a label from BandTableWcdma.
 */
package io.m100.anfr.openbarres.telephony.cellInfo

import android.os.Build
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager
import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.currentNetworkType
import io.m100.anfr.openbarres.telephony.band.table.BandTableWcdma
import io.m100.anfr.openbarres.telephony.cellIdentity.getMccCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.getMncCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.getUarfcnCompat
import io.m100.anfr.openbarres.telephony.cellSignalStrength.getEcNoCompat
import timber.log.Timber

fun CellInfoWcdma.toCellInfoData(telephonyManager: TelephonyManager): List<CellInfoData> {
    val cellIdentity = this.cellIdentity
    val cellSignalStrength = this.cellSignalStrength

    // Start from this CellInfo; for the registered cell, a TelephonyManager reading replaces both
    // values when present.
    var dbm : Int? = cellSignalStrength.dbm
    // This is null below Android R, because getEcNoCompat reads the platform value only from R on.
    var ecNo: Int? = cellSignalStrength.getEcNoCompat()
    Timber.d("*** CellSignalStrengthWcdma ***")
    Timber.d("CellInfoData registered = ${this.isRegistered} dbm = ${cellSignalStrength?.dbm}")
    // The per-technology getCellSignalStrengths call needs Android Q. On older systems, or for
    // neighbour cells, the CellInfo values stay.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.isRegistered) {
        telephonyManager.signalStrength?.getCellSignalStrengths(CellSignalStrengthWcdma::class.java)
            ?.firstOrNull()?.let {
                dbm = it.dbm
                ecNo = it.getEcNoCompat()
                Timber.d("TelephonyManager dbm = " + dbm)
            }
    }


    val cid = cellIdentity.cid
    val lac = cellIdentity.lac
    val mcc = cellIdentity.getMccCompat()
    val mnc = cellIdentity.getMncCompat()
    val psc = cellIdentity.psc

    val uarfcn = cellIdentity.getUarfcnCompat()

    val arfcn : Int? =
        cellIdentity.getUarfcnCompat()
    // For example, a UARFCN found in BandTableWcdma yields "Wcdma " plus its band name, an
    // unmatched one yields "Wcdma UNKNOWN", and a null UARFCN yields "Wcdma UNSUPPORTED".
    val bandName: String = "Wcdma " + (arfcn?.let {
        BandTableWcdma.getBand(it)?.name ?: "UNKNOWN"
    } ?: "UNSUPPORTED")


    val connectionStatus = cellConnectionStatusText

    val isRegistered = this.isRegistered
    val networkType = telephonyManager.currentNetworkType

    return listOf(
        CellInfoData(
            cellConnectionStatus = connectionStatus,
            radio = networkType,
            cid = cid,
            mcc = mcc,
            mnc = mnc,

            lac = lac,
            dbm = dbm,

            psc = psc,

            uarfcn = uarfcn,
            ecNo = ecNo,

            bandTable = bandName,
            isRegistered = isRegistered
        )
    )
}
