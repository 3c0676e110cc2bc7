/*
 * Checks that the Realm migration from version 1 to 12 leaves a schema matching the Kotlin models,
 * and that it sets show_in_trip on a stored Measure. The test builds a version-1 schema by hand:
 * Trip from the model's own fields, and Measure and WSMeasure with the old userAgent field plus
 * every model field not added later. Both the models and the migrated schema become maps from
 * field name to a short description made by describe. Equal maps for every listed model mean the
 * migration gave the same fields, types, nullability and primary keys.
 */
package io.m100.anfr.openbarres

import io.m100.anfr.openbarres.model.GraphicData
import io.m100.anfr.openbarres.model.GraphicDataSystem
import io.m100.anfr.openbarres.model.Location5GData
import io.m100.anfr.openbarres.model.Measure
import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.model.Sar
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.model.WSMeasure
import io.m100.anfr.openbarres.realm.MigrationRealmAnfr
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObjectSchema
import io.realm.RealmSchema
import io.realm.annotations.PrimaryKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Modifier
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

class MigrationTest {

    /**
     * The eight models compared after migrating. Sar, News, GraphicData, GraphicDataSystem and
     * Location5GData are absent from the hand-built schema, so the migration must create them.
     */
    private val models = listOf(Trip::class, Measure::class, WSMeasure::class, Sar::class, News::class, GraphicData::class, GraphicDataSystem::class, Location5GData::class)

    /** The fields Measure and WSMeasure gained after version 1 (user_agent was userAgent). */
    private val addedToMeasures = setOf(
        "nr_arfcn", "nci", "bands", "additional_plmns", "ss_sinr", "ss_rsrq", "ss_rsrp", "csi_sinr", "csi_rsrq", "csi_rsrp",
        "is_registered", "display_network_type", "display_override_network_type", "type_allocation_code",
        "cell_connection_status", "ec_no", "band_table", "show_in_trip", "operatorName", "user_agent"
    )

    /**
     * Examples: a non-null Kotlin Int field has type int, and javaObjectType turns it into
     * "Integer". A nullable String primary key gives "String? pk". Any RealmList gives just
     * "list", whatever its element type.
     */
    private fun describe(type: Class<*>, nullable: Boolean, primaryKey: Boolean) =
        if (type == RealmList::class.java) "list" else type.kotlin.javaObjectType.simpleName + (if (nullable) "?" else "") + (if (primaryKey) " pk" else "")

    /**
     * Keeps only properties with a backing field that is not transient. The property is kept for
     * Kotlin nullability, and the field for its Java type and annotations.
     */
    private fun storedProperties(model: KClass<*>) = model.memberProperties
        .mapNotNull { property -> property.javaField?.takeIf { !Modifier.isTransient(it.modifiers) }?.let { property to it } }

    /** Stored fields of a model: name to type, nullability and primary key. */
    private fun fieldsOf(model: KClass<*>) = storedProperties(model)
        .associate { (property, field) ->
            field.name to describe(field.type, property.returnType.isMarkedNullable, field.isAnnotationPresent(PrimaryKey::class.java))
        }

    /**
     * A schema field counts as nullable when it is not required, to match the model side's
     * nullable marker.
     */
    private fun fieldsOf(schema: RealmObjectSchema) =
        schema.fields.mapValues { (_, field) -> describe(field.type, !field.required, field.primaryKey) }

    @Test
    fun migrationFromVersionOneGivesTheModelsSchemaAndShowsTheStoredMeasuresInTrips() {
        val configuration = MigrationRealmAnfr.getRealmBuilder()
        Realm.setDefaultConfiguration(configuration)
        // A Measure is stored with show_in_trip false before the migration, so the last assertion
        // shows the migration setting it to true.
        Realm.getDefaultInstance().executeTransaction { it.insert(Measure(show_in_trip = false)) }
        val schema = RealmSchema()
        // Trip starts with the model's fields. List fields link to a newly created Measure schema,
        // non-nullable properties are marked required and id is the primary key.
        schema.create("Trip").apply {
            storedProperties(Trip::class).forEach { (property, field) ->
                if (field.type == RealmList::class.java) addRealmListField(field.name, schema.create("Measure")) else addField(field.name, field.type)
                if (!property.returnType.isMarkedNullable) setRequired(field.name, true)
            }
            addPrimaryKey("id")
        }
        // Measure reuses the object schema made by Trip's list field, while WSMeasure is created
        // here.
        for ((objectSchema, model) in listOf(schema.get("Measure")!! to Measure::class, schema.create("WSMeasure") to WSMeasure::class)) {
            // All these old fields are added as String columns. The later comparison passes only
            // if the migration gives each field its model type and nullability and adds the later
            // fields.
            objectSchema.addField("userAgent", String::class.java)
            (fieldsOf(model).keys - addedToMeasures).forEach { objectSchema.addField(it, String::class.java) }
        }

        // Runs every step from version 1 up to version 12 on a dynamic realm over the hand-built
        // schema.
        MigrationRealmAnfr().migrate(DynamicRealm(configuration, schema), 1, 12)

        for (model in models) {
            // The model's name is the assertion message, so a failure shows which model's map
            // differs.
            assertEquals(model.simpleName, fieldsOf(model), fieldsOf(schema.get(model.simpleName!!)!!))
        }
        assertTrue(Realm.getDefaultInstance().where(Measure::class.java).findFirst()!!.show_in_trip)
    }
}
