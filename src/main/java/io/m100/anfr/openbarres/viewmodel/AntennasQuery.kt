/*
 * Describes an antenna search around a point: the radius, the operator, the network type, the band
 * table and the radio. It can be built from a measure.
 */
package io.m100.anfr.openbarres.viewmodel

import android.content.Context

import com.mapbox.mapboxsdk.geometry.LatLng

import io.m100.anfr.openbarres.MAX_DISTANCE_TO_QUERY_ANTENNAS_IN_METER
import io.m100.anfr.openbarres.ext.round
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.model.WSMeasure

data class AntennasQuery(
    val latLng: LatLng,
    val distance: Int,
    val operatorName: String? = null,
    val network: String,
    val bandTable: String,
    val radio: String
) {
    /**
     * Returns the operator's web name from the Operator lookup. It returns "UNKNOWN" when there is
     * no operator name or the lookup finds nothing.
     */
    fun operatorNormalized(context: Context): String {
        return if (operatorName != null) {
            Operator.getOperatorFromName(context, operatorName)?.nameOperatorFromWeb ?: "UNKNOWN"
        } else {
            "UNKNOWN"
        }
    }

    companion object {
        /**
         * Returns null when the measure or its coordinates are null. The coordinates go through
         * round(4), the radius is the fixed query maximum, and a missing network, band table or
         * radio becomes an empty string.
         */
        fun fromMeasure(measure: WSMeasure?): AntennasQuery? {
            return measure?.getLatLng()?.let {
                AntennasQuery(
                    LatLng(it.latitude.round(4), it.longitude.round(4)),
                    MAX_DISTANCE_TO_QUERY_ANTENNAS_IN_METER,
                    measure.operatorName,
                    measure.tm_type ?: "",
                    measure.band_table ?: "",
                    measure.radio ?: ""
                )
            }
        }
    }
}
