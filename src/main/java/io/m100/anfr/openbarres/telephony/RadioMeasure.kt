package io.m100.anfr.openbarres.telephony

import android.telephony.TelephonyDisplayInfo
import io.m100.anfr.openbarres.utils.isDbmValueInRange

/**
 * The live signal of the serving cell shown on the home screen. dbm follows the WSMeasure format:
 * the value, "999" when out of range, "nul" when the cell gave none.
 */
class RadioMeasure(
    var dbm: String? = null,
    var radio: String? = null,
    var type: String? = null,
    var overrideType: String? = null,
    var operatorName: String? = null
) {

    fun is5G_NSA(): Boolean {
        return (overrideType == "NR_NSA" || overrideType == "NR_NSA_MMWAVE") && (radio == "LTE+NR_NSA" || radio == "NR_NSA")
    }

    companion object {
        fun fromTelephonyManager(
            cellInfoData: CellInfoData,
            operatorName: String,
            type: String,
            displayInfo: TelephonyDisplayInfo?
        ): RadioMeasure {
            return RadioMeasure(
                dbm = cellInfoData.dbm?.let { if (isDbmValueInRange(it)) it.toString() else "999" } ?: "nul",
                radio = cellInfoData.radio,
                type = type,
                overrideType = displayInfo?.overrideNetworkTypeText ?: "NotSupported",
                operatorName = operatorName
            )
        }
    }
}
