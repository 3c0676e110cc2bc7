package io.m100.anfr.openbarres.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import io.m100.anfr.openbarres.model.adapter.RecordItem
import io.m100.anfr.openbarres.utils.AlphanumComparator

/**
 * Representation of antenna, depending on context can contain multiple record.
 * @property id antenna identifier
 * @property records all records related to the antenna
 * @property symbolOptions symbol options of antenna related to records (image, text, position, etc.)
 * @property operators distinct operators of the records of antenna
 * @property networks distinct networks of the records of antenna
 * @property closest flag proving if antenna is closest to user
 */
data class Antenna(
    val id: Long,
    val records: List<Record>,
    val symbolOptions: SymbolOptions,
    val operators: List<String>,
    val networks: List<String>,
    var closest: Boolean
) {
    companion object {
        const val ICON = "icon_antenne"
        const val ICON_ACTIVE = "icon_antenne_active"

        /**
         * One shared instance serves every antenna built here.
         */
        val gson = Gson()

        /**
         * Create an antenna from a list of records.
         * @param id id of antenna
         * @param records displayed records with antenna
         * @param closest flag to mark antenna as closest
         * @return Antenna representation of records and antenna
         */
        @Suppress("TooGenericExceptionThrown")
        fun createFromRecords(id: Long, records: List<Record>, closest: Boolean = false): Antenna {

            // Find the first record to be a representative entry
            val firstValidRecord = records.first { r -> r.latLng != null }
            // The first call above throws NoSuchElementException when records is empty or no
            // record has latLng.
            val antennaLatLng = firstValidRecord.latLng
            // The label keeps duplicates, so two records from operator A give "A/A", and text size
            // 0 hides it. The operator and network lists are distinct, with nulls dropped.
            return Antenna(
                id,
                records,
                SymbolOptions()
                    .withLatLng(antennaLatLng)
                    .withIconImage(if (closest) ICON_ACTIVE else ICON)
                    .withTextField(records.map { r -> r.fields.adm_lb_nom }.filterNotNull().joinToString("/"))
                    .withData(generateRecordItemJsonElement(records))
                    .withTextSize(0F),
                records.map { r -> r.fields.adm_lb_nom }.distinct().filterNotNull(),
                records.map { r -> r.fields.generation }.distinct().filterNotNull(),
                closest
            )
        }

        /**
         * Sorting first fixes the output order, because groupBy keeps first-seen key order.
         * compareBy puts null values first.
         */
        private fun generateRecordItemJsonElement(records: List<Record>): JsonElement {
            return gson.toJsonTree(
                records
                    .sortedWith(
                        compareBy(
                            { it.fields.generation },
                            { it.fields.adm_lb_nom },
                            { it.fields.emr_lb_systeme }
                        )
                    )
                    .groupBy { it.fields.generation to it.fields.adm_lb_nom }
                    .map {
                        // Null keys become "". Systems "X10" and "X2" under one key give "X2, X10"
                        // through the alphanumeric order.
                        RecordItem(
                            it.key.first ?: "",
                            it.key.second ?: "",
                            it.value.map { r -> r.fields.emr_lb_systeme ?: "" }
                                .sortedWith(AlphanumComparator())
                                .joinToString(", ")
                        )
                    }
            )
        }
    }
}
