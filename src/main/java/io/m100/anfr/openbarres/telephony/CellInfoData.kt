package io.m100.anfr.openbarres.telephony

/**
 * Snapshot of a cell's identity and signal data across radio technologies (GSM, UMTS, LTE, NR).
 */
data class CellInfoData(
    var cellConnectionStatus: String = "UNKNOWN",
    var radio: String = "UNKNOWN",

    // Cell identifiers
    val cid: Int = 0,
    val mcc: String = "", // Mobile Country Code (e.g., "208" for France)
    val mnc: String = "", // Mobile Network Code (Operator identifier)
    val lac: Int = 0, // Location Area Code

    // Common signal metrics
    val dbm: Int? = null, // Received Signal Strength (dBm)
    val arfcn: Int? = null, // GSM Absolute Radio Frequency Channel Number
    val bsic: Int? = null, // GSM Base Station Identity Code
    val psc: Int? = null, // UMTS/WCDMA Primary Scrambling Code
    val uarfcn: Int? = null, // UMTS/WCDMA Absolute RF Channel Number

    // LTE specific identifiers and metrics
    val pci: Int? = null, // Physical Cell Identity
    val ecNo: Int? = null, // UMTS 3G signal quality
    val tac: Int? = null, // Tracking Area Code
    val earfcn: Int? = null, // LTE E-UTRAN Absolute Radio Frequency Channel Number
    val rsrq: Int? = null, // LTE Reference Signal Received Quality (dB)
    val rssnr: Int? = null, // LTE Reference Signal Signal-to-Noise Ratio (dB)
    val cqi: Int? = null, // LTE Channel Quality Indicator

    // 5G NR (New Radio) specific identifiers
    val nrArfcn: Int? = null, // 5G NR Absolute RF Channel Number
    val nci: Long? = null, // 5G NR Cell Identity
    val bands: IntArray? = null, // list of UMTS/EUTRAN/NGRAN bands

    // Additional PLMNs broadcast by the cell
    val additionalPlmns: Set<String>? = null,

    // 5G specific metrics
    // Synchronization Signal (SS) metrics
    val ssSinr: Int? = null,
    val ssRsrq: Int? = null,
    val ssRsrp: Int? = null,

    // Channel State Information (CSI) reference signal metrics
    val csiSinr: Int? = null,
    val csiRsrq: Int? = null,
    val csiRsrp: Int? = null,

    // Band table
    val bandTable: String? = null,

    // Bit Error Rate
    val ber: String? = null,

    // state
    val isRegistered: Boolean = false,   // Whether this cell is currently the registered (serving) cell
    val showInTrip: Boolean = true,      // Whether this cell is shown in a trip
    val is5G: Boolean = false
)
