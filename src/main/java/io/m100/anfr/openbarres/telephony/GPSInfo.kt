package io.m100.anfr.openbarres.telephony

/**
 * Satellites used in the last fix and their mean signal to noise ratio (C/N0 in dB-Hz).
 */
data class GPSInfo(
    val num: Int? = null,
    val snr: Float? = null
)
