/*
 * WSMeasure is one radio measurement record that Moshi reads and writes as JSON and Realm stores
 * as a row. Almost every value, coordinates and signal figures included, is kept as nullable text.
 * Coordinates are turned into a map position only when getLatLng is called. A few fields start
 * with a value instead of null: is_registered "false", ber "---" and show_in_trip true.
 */
package io.m100.anfr.openbarres.model

import com.mapbox.mapboxsdk.geometry.LatLng
import com.squareup.moshi.JsonClass
import io.realm.RealmModel
import io.realm.annotations.RealmClass

/**
 * Moshi uses each property name as the JSON key, so renaming a property changes the wire format.
 * Since every constructor parameter has a default, Kotlin also builds a no-argument constructor,
 * which Realm needs to create objects.
 */
@JsonClass(generateAdapter = true)
@RealmClass
open class WSMeasure(
        var date_mesure: String? = null,
        var latitude: String? = null,
        var longitude: String? = null,
        var precision_position: String? = null,
        var type_position: String? = null,
        var display_network_type: String? = null,
        var display_override_network_type: String? = null,
        var type_allocation_code: String? = null,
        var radio: String? = null,
        var cell_connection_status: String? = null,
        var tm_type: String? = null,
        var tm_cid: String? = null,
        var tm_mcc: String? = null,
        var tm_mnc: String? = null,
        var tm_lac: String? = null,
        var tm_dbm: String? = null,
        var gps_num: String? = null,
        var gps_snr: String? = null,
        var manufacturer: String? = null,
        var model: String? = null,
        var platform: String? = null,
        var user_agent: String? = null,
        var sdkint: String? = null,
        var service_state: String? = null,
        var release: String? = null,
        var connected: String? = null,
        var arfcn: String? = null,
        var bsic: String? = null,
        var psc: String? = null,
        var uarfcn: String? = null,
        var pci: String? = null,
        var ec_no: String? = null,
        var tac: String? = null,
        var earfcn: String? = null,
        var rsrq: String? = null,
        var rssnr: String? = null,
        var cqi: String? = null,
        var nr_arfcn: String? = null,
        var nci: String? = null,
        var bands: String? = null,
        var additional_plmns: String? = null,
        var ss_sinr: String? = null,
        var ss_rsrq: String? = null,
        var ss_rsrp: String? = null,
        var csi_sinr: String? = null,
        var csi_rsrq: String? = null,
        var csi_rsrp: String? = null,
        var is_registered: String? = "false",
        var band_table: String? = null,
        var operatorName: String? = null,
        var ber: String? = "---",
        var show_in_trip: Boolean = true
) : RealmModel {
    // Null when either coordinate is missing or not a number
    fun getLatLng(): LatLng? {
        // Latitude is parsed first, and longitude is parsed only if that succeeds: "48.85" and
        // "2.35" give LatLng(48.85, 2.35), but "48,85" gives null.
        return latitude?.toDoubleOrNull()?.let {
            // Inside this block, `it` still refers to the parsed latitude from the outer let.
            longitude?.toDoubleOrNull()?.let { lng ->
                LatLng(it, lng)
            }
        }
    }


}
