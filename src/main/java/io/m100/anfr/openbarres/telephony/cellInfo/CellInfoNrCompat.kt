/*
 * Converts an Android NR (5G) cell report into the app's CellInfoData record. Identity and signal
 * objects are read through version-guarded accessors that yield null below Android Q, so on older
 * systems every NR field ends up null. Signal values start from the CellInfo; for the registered
 * cell, the TelephonyManager's current reading replaces them. Identity fields, a band label from
 * BandTableNr, the connection status and the network type are then packed into a one-element list.
 */
package io.m100.anfr.openbarres.telephony.cellInfo

import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.currentNetworkType
import io.m100.anfr.openbarres.telephony.band.table.BandTableNr
import timber.log.Timber

/**
 * Below Android Q this returns null instead of the identity; the cast narrows the platform's
 * general cell identity to its NR type.
 */
fun CellInfoNr.getCellIdentityCompat(): CellIdentityNr? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cellIdentity as CellIdentityNr else null
}

fun CellInfoNr.getCellSignalStrengthCompat(): CellSignalStrengthNr? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cellSignalStrength as CellSignalStrengthNr else null
}

/**
 * The returned list always holds exactly one entry.
 */
fun CellInfoNr.toCellInfoData(telephonyManager: TelephonyManager): List<CellInfoData> {
    val cellIdentity = this.getCellIdentityCompat()
    val cellSignalStrength = this.getCellSignalStrengthCompat()


    // These start from this CellInfo's own strength. They keep those values for unregistered cells
    // or when the TelephonyManager has no NR reading, and are all null below Q.
    var dbm : Int? = cellSignalStrength?.dbm
    var ssSinr: Int? = cellSignalStrength?.ssSinr
    var ssRsrq: Int? = cellSignalStrength?.ssRsrq
    var ssRsrp: Int? = cellSignalStrength?.ssRsrp
    var csiSinr: Int? = cellSignalStrength?.csiSinr
    var csiRsrq: Int? = cellSignalStrength?.csiRsrq
    var csiRsrp: Int? = cellSignalStrength?.csiRsrp

    Timber.d("*** CellSignalStrengthNr ***")
    Timber.d(
        "CellInfoData registerd = ${this.isRegistered}" +
                " dbm = ${cellSignalStrength?.dbm}" )

    // Values reported by the TelephonyManager take precedence over those of the registered CellInfo
    telephonyManager.signalStrength?.takeIf { this.isRegistered }?.getCellSignalStrengths(CellSignalStrengthNr::class.java)
        ?.firstOrNull()?.let {
            // Only the first NR strength in the list is used: the serving cell's.
            dbm = it.dbm
            ssSinr = it.ssSinr
            ssRsrq = it.ssRsrq
            ssRsrp = it.ssRsrp
            csiSinr = it.csiSinr
            csiRsrq = it.csiRsrq
            csiRsrp = it.csiRsrp
            Timber.d("TelephonyManager dbm = " + dbm)
        }

    val cellId: Long? = cellIdentity?.nci
    // A missing operator code becomes the literal text "null", not a Kotlin null, so mcc and mnc
    // are never null in the record.
    val mcc: String = cellIdentity?.mccString ?: "null"
    val mnc: String = cellIdentity?.mncString ?: "null"

    val pci: Int? = cellIdentity?.pci
    val tac: Int? = cellIdentity?.tac

    val arfcn: Int? = cellIdentity?.nrarfcn

    // There are three outcomes. An ARFCN found in BandTableNr gives "Nr " plus that band's name,
    // an ARFCN not in the table gives "Nr UNKNOWN", and a null ARFCN (as below Q) gives "Nr
    // UNSUPPORTED".
    val bandName: String = "Nr " + (arfcn?.let {
        BandTableNr.getBand(it)?.name ?: "UNKNOWN"
    } ?: "UNSUPPORTED")

    // The band list and the additional PLMNs are read only on Android R and later; older systems
    // leave both null.
    val bands: IntArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            cellIdentity?.bands
        }else null

    val connectionStatus = cellConnectionStatusText

    val additionalPlmns = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        cellIdentity?.additionalPlmns
    } else null
    val isRegistered = this.isRegistered
    val networkType = telephonyManager.currentNetworkType

    return listOf(
        CellInfoData(
            cellConnectionStatus = connectionStatus,
            radio = networkType,
            mcc = mcc,
            mnc = mnc,

            dbm = dbm,

            pci = pci,
            tac = tac,

            nrArfcn = arfcn,
            nci = cellId,

            bands = bands,
            additionalPlmns = additionalPlmns,

            ssSinr = ssSinr,
            ssRsrq = ssRsrq,
            ssRsrp = ssRsrp,

            csiSinr = csiSinr,
            csiRsrq = csiRsrq,
            csiRsrp = csiRsrp,

            bandTable = bandName,
            isRegistered = isRegistered
        )
    )
}
