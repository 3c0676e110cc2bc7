package io.m100.anfr.openbarres.telephony.band.table

/**
 * UTRA FDD operating bands by downlink UARFCN (3GPP TS 25.101, table 5.2), general channels then
 * additional channels.
 */
enum class BandTableWcdma(vararg val uarfcn: IntProgression) {
    I(10562..10838),
    II(9662..9938, 412..687 step 25),
    III(1162..1513),
    IV(1537..1738, 1887..2087 step 25),
    V(4357..4458, 1007..1032 step 25, 1012..1087 step 25),
    VII(2237..2563, 2587..2912 step 25),
    VIII(2937..3088),
    IX(9237..9387),
    X(3112..3388, 3412..3687 step 25),
    XI(3712..3787),
    XII(3842..3903),
    XIII(4017..4043),
    XIV(4117..4143),
    XIX(712..763),
    XX(4512..4638),
    XXI(862..912),
    XXII(4662..5038),
    XXV(5112..5413),
    XXVI(5762..5913),
    XXXII(6617..6813);

    companion object {
        fun getBand(uarfcn: Int): BandTableWcdma? {
            return values().firstOrNull { band -> band.uarfcn.any { uarfcn in it } }
        }
    }
}
