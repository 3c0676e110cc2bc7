/*
 * Upgrades a stored Realm schema step by step to version 12 and hands out a configuration that
 * applies these steps. migrate runs every block whose threshold is above the stored version, in
 * ascending order. Later blocks change classes and fields that earlier blocks created or renamed,
 * so the blocks must stay in this order. All changes go through the dynamic schema by class and
 * field name, and REALM_VERSION must match the highest threshold.
 */
package io.m100.anfr.openbarres.realm

import io.realm.DynamicRealm
import io.realm.RealmConfiguration
import io.realm.RealmMigration

class MigrationRealmAnfr : RealmMigration {

    /**
     * Only oldVersion selects the blocks. For example, a file stored at version 9 runs the blocks
     * for 10, 11 and 12.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // The blocks are independent ifs rather than else-ifs, so an old file falls through every
        // later step. With the safe-call chains, a null schema or class result skips the rest of
        // that chain without failing.
        if (oldVersion < 2) {
            // Every Sar field is added as a String, which Realm treats as nullable by default.
            realm.schema?.create("Sar")
                    ?.addField("sar_source", String::class.java)
                    ?.addField("sar_head_man", String::class.java)
                    ?.addField("sar_body_man", String::class.java)
                    ?.addField("sar_body_distance_man", String::class.java)
                    ?.addField("sar_member_man", String::class.java)
                    ?.addField("sar_head_anfr", String::class.java)
                    ?.addField("sar_body_anfr", String::class.java)
                    ?.addField("sar_body_distance_anfr", String::class.java)
                    ?.addField("sar_body_norm_anfr", String::class.java)
                    ?.addField("sar_member_anfr", String::class.java)
        }

        // Extends the Sar class from the previous block, so this block has to run after it.
        if (oldVersion < 3) {
            realm.schema?.get("Sar")
                    ?.addField("source_link", String::class.java)
                    ?.addField("source_description", String::class.java)
        }

        if (oldVersion < 4) {
            // Long::class.java is the primitive long, which Realm stores as required, so
            // setNullable is needed to let date be empty. id becomes the primary key only after
            // the field exists.
            realm.schema?.create("News")
                    ?.addField("id", String::class.java)
                    ?.addField("title", String::class.java)
                    ?.addField("content", String::class.java)
                    ?.addField("picture", String::class.java)
                    ?.addField("date", Long::class.java)?.setNullable("date", true)
                    ?.addPrimaryKey("id")
        }

        if (oldVersion < 5) {
            // Classes are created child first: GraphicData's list field needs GraphicDataSystem to
            // exist, and Location5GData's list field needs GraphicData. The id, generation and
            // system fields are made required before id is used as the primary key.
            realm.schema?.create("GraphicDataSystem")
                    ?.addField("id", String::class.java)
                    ?.addField("generation", String::class.java)
                    ?.addField("system", String::class.java)
                    ?.addField("total_active", Int::class.java)
                    ?.addField("total_waiting", Int::class.java)
                    ?.setRequired("generation", true)
                    ?.setRequired("system", true)
                    ?.setRequired("id", true)
                    ?.addPrimaryKey("id")

            realm.schema?.create("GraphicData")
                    ?.addField("id", String::class.java)
                    ?.addField("locationCode", String::class.java)
                    ?.addField("operator", String::class.java)
                    ?.addField("in_service", Int::class.java)
                    ?.addField("waiting", Int::class.java)
                    ?.addRealmListField("systems", realm.schema!!.get("GraphicDataSystem")!!)
                    ?.setRequired("locationCode", true)
                    ?.setRequired("operator", true)
                    ?.setRequired("id", true)
                    ?.addPrimaryKey("id")

            realm.schema?.create("Location5GData")
                    ?.addField("id", String::class.java)
                    ?.addField("locationCode", String::class.java)
                    ?.addField("longitude", Double::class.java)
                    ?.addField("latitude", Double::class.java)
                    ?.addRealmListField("operators", realm.schema!!.get("GraphicData")!!)
                    ?.setRequired("locationCode", true)
                    ?.setRequired("id", true)
                    ?.addPrimaryKey("id")
        }

        if (oldVersion < 6) {
            // removeField drops locationCode along with its stored values. insee is added and then
            // made required.
            realm.schema?.get("Location5GData")
                    ?.removeField("locationCode")
                    ?.addField("name", String::class.java)
                    ?.addField("insee", String::class.java)
                    ?.setRequired("insee", true)
        }

        if (oldVersion < 7) {
            realm.schema?.get("Location5GData")
                    ?.addField("shape", String::class.java)
        }

        if (oldVersion < 8) {
            // No block here creates WSMeasure or Measure, so these calls depend on the classes
            // already being in the file. If a class is absent, get returns null and its chain is
            // skipped.
            realm.schema?.get("WSMeasure")
                    ?.addField("nr_arfcn", String::class.java)
                    ?.addField("nci", String::class.java)
                    ?.addField("bands", String::class.java)
                    ?.addField("additional_plmns", String::class.java)
                    ?.addField("ss_sinr", String::class.java)
                    ?.addField("ss_rsrq", String::class.java)
                    ?.addField("ss_rsrp", String::class.java)
                    ?.addField("csi_sinr", String::class.java)
                    ?.addField("csi_rsrq", String::class.java)
                    ?.addField("csi_rsrp", String::class.java)
                    ?.addField("is_registered", String::class.java)


            // Measure gets the same eleven fields as WSMeasure, which keeps the two classes in
            // step.
            realm.schema?.get("Measure")
                    ?.addField("nr_arfcn", String::class.java)
                    ?.addField("nci", String::class.java)
                    ?.addField("bands", String::class.java)
                    ?.addField("additional_plmns", String::class.java)
                    ?.addField("ss_sinr", String::class.java)
                    ?.addField("ss_rsrq", String::class.java)
                    ?.addField("ss_rsrp", String::class.java)
                    ?.addField("csi_sinr", String::class.java)
                    ?.addField("csi_rsrq", String::class.java)
                    ?.addField("csi_rsrp", String::class.java)
                    ?.addField("is_registered", String::class.java)
        }


        if (oldVersion < 9) {
            // renameField keeps the values stored under userAgent and moves them to the new name.
            realm.schema?.get("WSMeasure")
                    ?.renameField("userAgent", "user_agent")
                    ?.addField("display_network_type", String::class.java)
                    ?.addField("display_override_network_type", String::class.java)
                    ?.addField("type_allocation_code", String::class.java)
                    ?.addField("cell_connection_status", String::class.java)
                    ?.addField("ec_no", String::class.java)
                    ?.addField("band_table", String::class.java)

            // ber is dropped here together with its values. Block 11 adds it back as a new, empty
            // String field.
            realm.schema?.get("Measure")
                    ?.renameField("userAgent", "user_agent")
                    ?.addField("display_network_type", String::class.java)
                    ?.addField("display_override_network_type", String::class.java)
                    ?.addField("type_allocation_code", String::class.java)
                    ?.addField("cell_connection_status", String::class.java)
                    ?.addField("ec_no", String::class.java)
                    ?.addField("band_table", String::class.java)
                    ?.removeField("ber")
        }

        if (oldVersion < 10) {
            realm.schema?.get("RadioMeasure")
                    ?.addField("overrideType", String::class.java)
        }

        if (oldVersion < 11) {
            // Boolean::class.java is the primitive boolean, so show_in_trip is required, and
            // existing rows start at false until the loop below sets them.
            realm.schema?.get("Measure")
                    ?.addField("show_in_trip", Boolean::class.java)
                    ?.addField("ber", String::class.java)

            // WSMeasure rows keep the false default, because the loop below updates only Measure
            // rows.
            realm.schema?.get("WSMeasure")
                    ?.addField("show_in_trip", Boolean::class.java)

            // Existing measures are shown in trips by default
            realm.where("Measure").findAll().forEach { it.set("show_in_trip", true) }
        }

        if (oldVersion < 12) {
            // Both classes gain operatorName as a nullable String, so existing rows hold null.
            realm.schema?.get("Measure")
                    ?.addField("operatorName", String::class.java)

            realm.schema?.get("WSMeasure")
                    ?.addField("operatorName", String::class.java)
        }
    }

    companion object {
        /**
         * Realm compares this with the version stored in the file to decide whether migrate runs,
         * so it must equal the highest threshold above.
         */
        private const val REALM_VERSION = 12L

        /**
         * Builds a new configuration on each call, using Builder defaults for everything except
         * the schema version and the migration.
         */
        fun getRealmBuilder(): RealmConfiguration {
            return RealmConfiguration.Builder()
                .schemaVersion(REALM_VERSION)
                .migration(MigrationRealmAnfr())
                .build()
        }
    }
}
