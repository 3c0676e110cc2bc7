/*
 * Converts an LTE CellInfo into one or two CellInfoData entries. Identity values come from the
 * compat extensions, and signal values come from the CellInfo. On API 29 and later the registered
 * cell's values are replaced by TelephonyManager readings. When the display info reports an NSA
 * override and an NR strength is found, an NR_NSA entry carrying the 5G readings is added first,
 * followed by the LTE anchor entry. The returned order is therefore NR then LTE, or LTE alone.
 */
package io.m100.anfr.openbarres.telephony.cellInfo

import android.os.Build
import android.telephony.CellInfoLte
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.currentNetworkType
import io.m100.anfr.openbarres.telephony.overrideNetworkTypeText
import io.m100.anfr.openbarres.telephony.band.table.BandTableLte
import io.m100.anfr.openbarres.telephony.cellIdentity.earfcnCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.mccCompat
import io.m100.anfr.openbarres.telephony.cellIdentity.mncCompat
import io.m100.anfr.openbarres.telephony.cellSignalStrength.cqiCompat
import io.m100.anfr.openbarres.telephony.cellSignalStrength.rsrqCompat
import io.m100.anfr.openbarres.telephony.cellSignalStrength.rssnrCompat

import timber.log.Timber

fun CellInfoLte.toCellInfoData(
  telephonyManager: TelephonyManager,
  telephonyDisplayInfo: TelephonyDisplayInfo?
): MutableList<CellInfoData> {
  val infos = mutableListOf<CellInfoData>()
  val cellIdentityLte = this.cellIdentity
  val cellSignalStrengthLte = this.cellSignalStrength

  // A null display info gives "NotSupported", which never matches the NSA values below, so no NR
  // entry is built.
  val overrideNetworkType = telephonyDisplayInfo?.overrideNetworkTypeText ?: "NotSupported"

  // CellInfo readings are defaults. On API 29 and later, the TelephonyManager LTE values replace
  // them when present, for the registered cell only: they are the serving cell's.
  var dbm: Int = cellSignalStrengthLte.dbm
  var rsrq: Int? = cellSignalStrengthLte.rsrqCompat
  var rssnr: Int? = cellSignalStrengthLte.rssnrCompat
  var cqi: Int? = cellSignalStrengthLte.cqiCompat

  // The 5G readings stay null unless the registered-cell branch finds an NR signal strength.
  var dbm5G: Int? = null
  var ssSinr5G: Int? = null
  var ssRsrq5G: Int? = null
  var ssRsrp5G: Int? = null

  var csiSinr5G: Int? = null
  var csiRsrq5G: Int? = null
  var csiRsrp5G: Int? = null

  // This flag comes only from the override text and does not guarantee NR readings exist, so later
  // decisions also require dbm5G to be non-null.
  var is5G: Boolean = overrideNetworkType == "NR_NSA" || overrideNetworkType == "NR_NSA_MMWAVE"

  Timber.d("*** CellSignalStrengthLte ***")
  Timber.d(
    "CellInfoData registerd = ${this.isRegistered}  dbm = ${cellSignalStrengthLte.dbm} overrideNetworkType = ${overrideNetworkType}"
  )

  when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.isRegistered -> {
      telephonyManager.signalStrength?.let { signalStrength ->
        signalStrength.getCellSignalStrengths(CellSignalStrengthLte::class.java)?.firstOrNull()?.let {
          Timber.d("TelephonyManager has CellSignalStrengthLte")

          dbm = it.dbm
          rsrq = it.rsrqCompat
          rssnr = it.rssnrCompat
          cqi = it.cqiCompat

          // The NR lookup is nested inside the LTE lookup, so NR readings are taken only when
          // TelephonyManager also reports an LTE strength.
          if (is5G) {
            signalStrength.getCellSignalStrengths(CellSignalStrengthNr::class.java)?.firstOrNull()
              ?.let {
                Timber.d("TelephonyManager has CellSignalStrengthNr dmm = ${it.dbm}")
                dbm5G = it.dbm

                ssSinr5G = it.ssSinr
                ssRsrq5G = it.ssRsrq
                ssRsrp5G = it.ssRsrp

                csiSinr5G = it.csiSinr
                csiRsrq5G = it.csiRsrq
                csiRsrp5G = it.csiRsrp
              } ?: Timber.d("TelephonyManager no CellSignalStrengthNr")
          }
        } ?: Timber.d("TelephonyManager no CellSignalStrengthLte")
        // This log runs even when no LTE strength was found, so it may show the CellInfo dbm.
        Timber.d("TelephonyManager dbm = $dbm  dbm5G = $dbm5G  is5G = $is5G")
      }
    }
  }

  val ci: Int = cellIdentityLte.ci
  val tac: Int = cellIdentityLte.tac
  val mcc: String = cellIdentityLte.mccCompat
  val mnc: String = cellIdentityLte.mncCompat
  val pci: Int? = cellIdentityLte.pci
  val earfcn: Int? = cellIdentityLte.earfcnCompat
  // With EARFCN null below API 24 the text is "Lte UNSUPPORTED"; an EARFCN missing from
  // BandTableLte gives "Lte UNKNOWN".
  val band: String =
    cellIdentityLte.earfcnCompat?.let { BandTableLte.getBand(it)?.name ?: "UNKNOWN" } ?: "UNSUPPORTED"

  val bandText = "Lte $band"
  var cellConnectionStatusText = cellConnectionStatusText
  var isRegistered = this.isRegistered
  // The type is "LTE+NR_NSA" only when an NR entry is actually added. Otherwise it comes from
  // TelephonyManager, for example when the override is NR_NSA but no NR strength was read.
  var networkType =
    when {
      is5G && dbm5G != null -> "LTE+NR_NSA"
      else -> telephonyManager.currentNetworkType
    }

    // NSA 5G: an extra NR entry is added ahead of the LTE anchor cell
    if(is5G && dbm5G != null) {
    // The NR entry reuses the LTE cell's ci, mcc, mnc, tac and band text, because no NR identity
    // is read here. Its two trailing flags are both true.
    infos.add(
      CellInfoData(
        cellConnectionStatusText,
        "NR_NSA",
        ci,
        mcc,
        mnc,
        tac,
        dbm5G,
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
          ssSinr5G,
        ssRsrq5G,
        ssRsrp5G,
        csiSinr5G,
        csiRsrq5G,
        csiRsrp5G,
        bandText,
        null,
        isRegistered,
        true,
        true
      )
    )
  }

  // The second-to-last flag is false only when an NR entry was added ahead of this one; the last
  // flag is always false for the LTE entry.
  infos.add(
    CellInfoData(
      cellConnectionStatusText,
      networkType,
      ci,
      mcc,
      mnc,
      tac,
      dbm,
      null,
      null,
      null,
      null,
      pci,
      null,
      tac,
      earfcn,
      rsrq,
      rssnr,
      cqi,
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
      null,
      isRegistered,
      !is5G || dbm5G == null,
      false
    )
  )

  // Logging only: the filter builds a separate list, and the returned list still includes
  // unregistered entries.
  infos
    .filter { it.isRegistered }
    .forEach {
      Timber.d("Infos dbm=${it.dbm} is5G=${it.is5G} radio = ${it.radio}")
    }

  // The return type is a mutable list, so callers can append the entries to their own collection.
  return infos
}
