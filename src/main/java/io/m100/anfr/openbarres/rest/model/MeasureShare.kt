/*
 * Carries one measurement as an immutable value: cid, dbm, latitude, longitude, timestamp and
 * tm_type are required, and every other field is a nullable string.
 */
package io.m100.anfr.openbarres.rest.model

/**
 * Equality and hashCode come from all 33 fields, so two measurements match only when every value,
 * nulls included, is identical.
 */
data class MeasureShare(
    val cid: String,
    val dbm: Int,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val radio: String?,
    val tm_type: String,
    val precision_position: String?,
    val gps_snr: String?,
    val tm_lac: String?,
    val tm_mcc: String?,
    val tm_mnc: String?,
    val manufacturer: String?,
    val model: String?,
    val platform: String?,
    val sdkint: String?,
    val release: String?,
    val service_state: String?,
    val arfcn: String?,
    val uarfcn: String?,
    val earfcn: String?,
    val display_network_type: String?,
    val display_override_network_type: String?,
    val bsic: String?,
    val pci: String?,
    val ec_no: String?,
    val rsrq: String?,
    val rssnr: String?,
    val cqi: String?,
    val nr_arfcn: String?,
    val nci: String?,
    val ss_sinr: String?,
    val ss_rsrq: String?
)
