/*
 * Moshi-decoded record whose coordinate string and identifiers are turned, lazily and once, into a
 * map position and a per-antenna id.
 */
package io.m100.anfr.openbarres.model

import com.mapbox.mapboxsdk.geometry.LatLng
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Record(
        val recordid: Long,
        val fields: RecordField
) {
    /**
     * "48.85, 2.35" splits into two trimmed parts and gives LatLng(48.85, 2.35); a missing field,
     * a part count other than two, or an unparsable part gives null.
     */
    val latLng: LatLng? by lazy {
        fields.coordonnees?.split(",")?.let { coordinates ->
            if (coordinates.count() != 2) return@let null
            val latitude = coordinates.firstOrNull()?.trim()?.toDoubleOrNull()
            val longitude = coordinates.lastOrNull()?.trim()?.toDoubleOrNull()
            if (latitude == null || longitude == null) {
                return@let null
            }
            LatLng(latitude, longitude)
        }
    }

    /**
     * The id prefers sup_id, then tpo_id, and falls back to recordid when neither parses as a
     * Long; the delegate field is transient.
     */
    @delegate:Transient
    val antennaUniqueId: Long by lazy {
        fields.sup_id?.toLongOrNull()
        ?: fields.tpo_id?.toLongOrNull()
        ?: recordid
    }
}
