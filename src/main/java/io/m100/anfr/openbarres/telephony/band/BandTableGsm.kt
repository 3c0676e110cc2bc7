package io.m100.anfr.openbarres.telephony.band

/**
 * GSM bands by ARFCN (3GPP TS 45.005), in the order they are tried: ARFCN 0 and 975..1023 are
 * E-GSM, 955..974 R-GSM.
 */
enum class BandTableGsm(vararg val arfcn: IntRange) {
    P_GSM_900(1..124),
    E_GSM_900(0..124, 975..1023),
    R_GSM_900(0..124, 955..1023),
    GSM_850(128..251),
    GSM_450(259..293),
    GSM_480(306..340),
    GSM_750(438..511),
    PCS_1900(512..810),
    DCS_1800(512..885);

    companion object {
        // French overseas networks of ITU region 2 (Saint-Pierre-et-Miquelon, the Antilles and
        // Guiana) use DCS 1800.
        private val DCS_IN_REGION_2 = setOf("308", "340")

        /**
         * ARFCN 512..810 is PCS 1900 in ITU region 2 (the Americas, MCC 3xx and 7xx), DCS 1800
         * elsewhere.
         */
        fun getBand(arfcn: Int, mcc: String): BandTableGsm? {
            val pcs = (mcc.startsWith("3") || mcc.startsWith("7")) && mcc !in DCS_IN_REGION_2
            return values().firstOrNull { band ->
                band.arfcn.any { arfcn in it } && (band != PCS_1900 || pcs)
            }
        }
    }
}
