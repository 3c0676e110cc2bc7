/*
 * Converts a GSM CellInfo into a one-element list of CellInfoData. Identity fields come from the
 * cellIdentity compat extensions, so on older API levels they may be null or converted from
 * integers. Signal strength starts from the CellInfo and, for the registered cell on API 29 and
 * later, is replaced by the TelephonyManager reading. The band name is looked up in BandTableGsm
 * from the ARFCN and MCC.
 */
package io.m100.anfr.openbarres.telephony.cellInfo

import android.os.Build
import android.telephony.CellInfoGsm
import android.telephony.CellSignalStrengthGsm
import android.telephony.TelephonyManager

import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.currentNetworkType
import io.m100.anfr.openbarres.telephony.band.BandTableGsm
import io.m100.anfr.openbarres.telephony.cellIdentity.arfcnCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.bsicCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.mccCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.mncCompat

import timber.log.Timber

fun CellInfoGsm.toCellInfoData(telephonyManager: TelephonyManager): List<CellInfoData> {
  val cellIdentityGsm = this.cellIdentity
  val cellSignalStrengthGsm = this.cellSignalStrength

  Timber.d("*** CellInfoGsm ***")
  Timber.d("CellInfoData registerd = ${this.isRegistered} dbm = ${cellSignalStrengthGsm.dbm}")
  // Starts from the CellInfo reading. On API 29 and later, a TelephonyManager GSM strength
  // overrides it for the registered cell and also supplies the bit error rate, which otherwise
  // stays null.
  var dbm: Int = cellSignalStrengthGsm.dbm
  var bitErrorRate: String? = null
  when {
    // Both conditions are required: only the serving cell's values are available from
    // TelephonyManager, so neighbour cells keep their own CellInfo readings.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.isRegistered -> {
      val cellSignalStrengthGsm =
        telephonyManager.signalStrength
          ?.getCellSignalStrengths(CellSignalStrengthGsm::class.java)
          ?.firstOrNull()
      // When TelephonyManager has no GSM strength entry, dbm keeps the CellInfo value and
      // bitErrorRate stays null.
      if (cellSignalStrengthGsm != null) {
        dbm = cellSignalStrengthGsm.dbm
        bitErrorRate = cellSignalStrengthGsm.bitErrorRate.toString()
        Timber.d("TelephonyManager dbm = $dbm")
      }
    }
  }

  val ci = cellIdentityGsm.cid
  val lac = cellIdentityGsm.lac
  val mcc = cellIdentityGsm.mccCompat
  val mnc = cellIdentityGsm.mncCompat
  val arfcn = cellIdentityGsm.arfcnCompat
  val bsic = cellIdentityGsm.bsicCompat
  // Three outcomes: below API 24 the ARFCN is null, giving "UNSUPPORTED"; an ARFCN that
  // BandTableGsm cannot match for this MCC gives "UNKNOWN"; otherwise the band's name. The
  // resulting bandText is, for example, "Gsm UNSUPPORTED".
  val band =
    cellIdentityGsm.arfcnCompat?.let { BandTableGsm.getBand(it, cellIdentityGsm.mccCompat)?.name ?: "UNKNOWN" }
      ?: "UNSUPPORTED"

  val bandText = "Gsm $band"
  val cellConnectionStatusText = cellConnectionStatusText
  val isRegistered = this.isRegistered
  val networkType = telephonyManager.currentNetworkType

  // Arguments are positional, so their order must match the CellInfoData constructor. The null
  // positions are fields that this GSM path does not fill.
  return listOf(
    CellInfoData(
      cellConnectionStatusText,
      networkType,
      ci,
      mcc,
      mnc,
      lac,
      dbm,
      arfcn,
      bsic,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      bandText,
      bitErrorRate,
      isRegistered
    )
  )
}
