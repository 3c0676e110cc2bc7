/*
 * Holds one radio measurement as a Realm-stored object whose values are all kept as nullable
 * strings, along with a flag for whether it appears in a trip and an operator name. An instance is
 * built either from named arguments or by copying a WSMeasure field by field. The date, latLng and
 * is5G_NSA members parse those strings each time they are read. They have no backing field, so
 * Realm stores only the constructor properties.
 */
package io.m100.anfr.openbarres.model

import com.mapbox.mapboxsdk.geometry.LatLng

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Realm needs the class to be open. Because every parameter has a default, Kotlin also generates
 * the no-argument constructor that Realm calls when it loads an object. Most fields default to
 * null, but is_registered starts as "false" and ber starts as "---".
 */
@RealmClass
open class Measure(
        var date_measure: String? =null,
        var latitude: String? =null,
        var longitude: String? =null,
        var precision_position: String? =null,
        var type_position: String? =null,
        var display_network_type: String? =null,
        var display_override_network_type: String? =null,
        var type_allocation_code: String? =null,
        var radio: String? =null,
        var cell_connection_status: String? =null,
        var tm_type: String? =null,
        var tm_cid: String? =null,
        var tm_mcc: String? =null,
        var tm_mnc: String? =null,
        var tm_lac: String? =null,
        var tm_dbm: String? =null,
        var gps_num: String? =null,
        var gps_snr: String? =null,
        var manufacturer: String? =null,
        var model: String? =null,
        var platform: String? =null,
        var user_agent: String? =null,
        var sdkint: String? =null,
        var service_state: String? =null,
        var release: String? =null,
        var connected: String? =null,
        var arfcn: String? =null,
        var bsic: String? =null,
        var psc: String? =null,
        var uarfcn: String? =null,
        var pci: String? =null,
        var ec_no: String? =null,
        var tac: String? =null,
        var earfcn: String? =null,
        var rsrq: String? =null,
        var rssnr: String? =null,
        var cqi: String? =null,
        var nr_arfcn: String? =null,
        var nci: String? =null,
        var bands: String? =null,
        var additional_plmns: String? =null,
        var ss_sinr: String? =null,
        var ss_rsrq: String? =null,
        var ss_rsrp: String? =null,
        var csi_sinr: String? =null,
        var csi_rsrq: String? =null,
        var csi_rsrp: String? =null,
        var is_registered: String? = "false",
        var band_table: String? =null,
        var ber: String? = "---",

        var show_in_trip: Boolean = true,
        var operatorName: String? =null

) : RealmObject() {
    // Read from date_measure on each access, so an object whose fields are loaded after it is built
    // (a stored measure) has its own date. A null or non-numeric date_measure gives 0. It has no
    // field, so it is not stored.
    val date: Long get() = date_measure?.toLongOrNull() ?: 0

    // Copies each WSMeasure value into the property of the same name, except that date_mesure goes
    // into date_measure. ber is not passed, so a measure built here always keeps the "---" default
    // for it.
    constructor(wsMeasure: WSMeasure) : this(
            date_measure = wsMeasure.date_mesure,
            latitude = wsMeasure.latitude,
            longitude = wsMeasure.longitude,
            precision_position = wsMeasure.precision_position,
            type_position = wsMeasure.type_position,
            display_network_type = wsMeasure.display_network_type,
            display_override_network_type = wsMeasure.display_override_network_type,
            type_allocation_code = wsMeasure.type_allocation_code,
            radio = wsMeasure.radio,
            cell_connection_status = wsMeasure.cell_connection_status,
            tm_type = wsMeasure.tm_type,
            tm_cid = wsMeasure.tm_cid,
            tm_mcc = wsMeasure.tm_mcc,
            tm_mnc = wsMeasure.tm_mnc,
            tm_lac = wsMeasure.tm_lac,
            tm_dbm = wsMeasure.tm_dbm,
            gps_num = wsMeasure.gps_num,
            gps_snr = wsMeasure.gps_snr,
            manufacturer = wsMeasure.manufacturer,
            model = wsMeasure.model,
            platform = wsMeasure.platform,
            user_agent = wsMeasure.user_agent,
            sdkint = wsMeasure.sdkint,
            service_state = wsMeasure.service_state,
            release = wsMeasure.release,
            connected = wsMeasure.connected,
            arfcn = wsMeasure.arfcn,
            bsic = wsMeasure.bsic,
            psc = wsMeasure.psc,
            uarfcn = wsMeasure.uarfcn,
            pci = wsMeasure.pci,
            ec_no = wsMeasure.ec_no,
            tac = wsMeasure.tac,
            earfcn = wsMeasure.earfcn,
            rsrq = wsMeasure.rsrq,
            rssnr = wsMeasure.rssnr,
            cqi = wsMeasure.cqi,
            nr_arfcn = wsMeasure.nr_arfcn,
            nci = wsMeasure.nci,
            bands = wsMeasure.bands,
            additional_plmns = wsMeasure.additional_plmns,
            ss_sinr = wsMeasure.ss_sinr,
            ss_rsrq = wsMeasure.ss_rsrq,
            ss_rsrp = wsMeasure.ss_rsrp,
            csi_sinr = wsMeasure.csi_sinr,
            csi_rsrq = wsMeasure.csi_rsrq,
            csi_rsrp = wsMeasure.csi_rsrp,
            is_registered = wsMeasure.is_registered,
            band_table = wsMeasure.band_table,
            show_in_trip = wsMeasure.show_in_trip,
            operatorName = wsMeasure.operatorName
    )

    // Returns a point only when both strings parse as doubles. For example, "48.85" and "2.35"
    // give LatLng(48.85, 2.35), while a null or "abc" in either field gives null. The values are
    // not range-checked here.
    val latLng : LatLng? get() {
        return latitude?.toDoubleOrNull()?.let { lat ->
            longitude?.toDoubleOrNull()?.let { lng ->
                LatLng(lat, lng)
            }
        }
    }
    fun is5G_NSA():Boolean{
        // Returns true only when all three tests hold. For example, override "NR_NSA", radio
        // "LTE+NR_NSA" and network "LTE" give true, but the same values with network "NR" give
        // false. Any null field fails its equality test, so the result is false.
        return (display_override_network_type == "NR_NSA" || display_override_network_type == "NR_NSA_MMWAVE") && (radio == "LTE+NR_NSA" || radio == "NR_NSA") && display_network_type == "LTE"
    }

}
