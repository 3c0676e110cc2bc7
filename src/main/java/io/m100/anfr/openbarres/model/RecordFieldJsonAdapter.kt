/*
 * Converts between JSON objects and RecordField values with Moshi, reading 26 known keys and
 * writing them back under the same names. fromJson walks the object once and matches each key
 * against a prebuilt options table. It stores the value in a local and clears that key's bit in an
 * int mask. When every key was seen, it calls the primary constructor; otherwise it passes the
 * locals and the mask to Kotlin's synthetic defaults constructor, which is found by reflection
 * once and cached in constructorRef. toJson writes every property in a fixed order through the
 * same delegate adapters.
 */
package io.m100.anfr.openbarres.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Delegate adapters are requested from the given Moshi instance once, when the adapter is built,
 * and are reused for every read and write.
 */
class RecordFieldJsonAdapter(moshi: Moshi) : JsonAdapter<RecordField>() {

    /**
     * selectName returns indices in this order, so the name at position k must match branch k in
     * fromJson and mask bit 1 shl k. Reordering or inserting a name without renumbering both would
     * store values in the wrong property.
     */
    private val options =
        JsonReader.Options.of(
            "emr_lb_systeme",
            "sta_nm_dpt",
            "adr_lb_add3",
            "adr_lb_add2",
            "adr_lb_add1",
            "code_insee",
            "nat_id",
            "com_cd_insee",
            "id",
            "date_maj",
            "generation",
            "sta_nm_anfr",
            "sup_id",
            "adm_lb_nom",
            "emr_dt",
            "_id",
            "coordonnees",
            "adr_lb_lieu",
            "total_count",
            "sup_nm_haut",
            "_full_text",
            "coord",
            "total_de_adm_lb_nom",
            "statut",
            "tpo_id",
            "adr_nm_cp"
        )

    /**
     * Serves 24 of the keys, all but id and _id; a JSON null comes back as null and is kept as the
     * property value.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "emr_lb_systeme")

    /**
     * Non-null string adapter for id; fromJson turns a null result from it into an unexpectedNull
     * error.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")

    /**
     * Reads _id as a number; a JSON null for it makes fromJson throw instead of storing null.
     */
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "_id")

    override fun fromJson(reader: JsonReader): RecordField {
        var emrLbSysteme: String? = null
        var staNmDpt: String? = null
        var adrLbAdd3: String? = null
        var adrLbAdd2: String? = null
        var adrLbAdd1: String? = null
        var codeInsee: String? = null
        var natId: String? = null
        var comCdInsee: String? = null
        var id: String? = null
        var dateMaj: String? = null
        var generation: String? = null
        var staNmAnfr: String? = null
        var supId: String? = null
        var admLbNom: String? = null
        var emrDt: String? = null
        // Starts at 0L rather than null because the reflective constructor takes a primitive long.
        // An absent _id must still pass a value in that slot, while its still-set mask bit selects
        // the parameter's default.
        var _id: Long? = 0L
        var coordonnees: String? = null
        var adrLbLieu: String? = null
        var totalCount: String? = null
        var supNmHaut: String? = null
        var _full_text: String? = null
        var coord: String? = null
        var totalDeAdmLbNom: String? = null
        var statut: String? = null
        var tpoId: String? = null
        var adrNmCp: String? = null
        // One bit per property; a cleared bit means the property was present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName consumes a matching name and returns its index, or returns -1 without
            // consuming an unknown name. A key that appears twice overwrites the value read
            // earlier.
            when (reader.selectName(options)) {
                0 -> emrLbSysteme = nullableStringAdapter.fromJson(reader).also { mask = mask and 1.inv() }
                1 -> staNmDpt = nullableStringAdapter.fromJson(reader).also { mask = mask and 2.inv() }
                2 -> adrLbAdd3 = nullableStringAdapter.fromJson(reader).also { mask = mask and 4.inv() }
                3 -> adrLbAdd2 = nullableStringAdapter.fromJson(reader).also { mask = mask and 8.inv() }
                4 -> adrLbAdd1 = nullableStringAdapter.fromJson(reader).also { mask = mask and 16.inv() }
                5 -> codeInsee = nullableStringAdapter.fromJson(reader).also { mask = mask and 32.inv() }
                6 -> natId = nullableStringAdapter.fromJson(reader).also { mask = mask and 64.inv() }
                7 -> comCdInsee = nullableStringAdapter.fromJson(reader).also { mask = mask and 128.inv() }
                // The bit is cleared inside also before the elvis check, but a JSON null still
                // aborts with unexpectedNull, so a present id is never stored as null.
                8 -> id = stringAdapter.fromJson(reader).also { mask = mask and 256.inv() } ?: throw Util.unexpectedNull("id", "id", reader)
                9 -> dateMaj = nullableStringAdapter.fromJson(reader).also { mask = mask and 512.inv() }
                10 -> generation = nullableStringAdapter.fromJson(reader).also { mask = mask and 1024.inv() }
                11 -> staNmAnfr = nullableStringAdapter.fromJson(reader).also { mask = mask and 2048.inv() }
                12 -> supId = nullableStringAdapter.fromJson(reader).also { mask = mask and 4096.inv() }
                13 -> admLbNom = nullableStringAdapter.fromJson(reader).also { mask = mask and 8192.inv() }
                14 -> emrDt = nullableStringAdapter.fromJson(reader).also { mask = mask and 16384.inv() }
                15 -> _id = longAdapter.fromJson(reader).also { mask = mask and 32768.inv() } ?: throw Util.unexpectedNull("_id", "_id", reader)
                16 -> coordonnees = nullableStringAdapter.fromJson(reader).also { mask = mask and 65536.inv() }
                17 -> adrLbLieu = nullableStringAdapter.fromJson(reader).also { mask = mask and 131072.inv() }
                18 -> totalCount = nullableStringAdapter.fromJson(reader).also { mask = mask and 262144.inv() }
                19 -> supNmHaut = nullableStringAdapter.fromJson(reader).also { mask = mask and 524288.inv() }
                20 -> _full_text = nullableStringAdapter.fromJson(reader).also { mask = mask and 1048576.inv() }
                21 -> coord = nullableStringAdapter.fromJson(reader).also { mask = mask and 2097152.inv() }
                22 -> totalDeAdmLbNom = nullableStringAdapter.fromJson(reader).also { mask = mask and 4194304.inv() }
                23 -> statut = nullableStringAdapter.fromJson(reader).also { mask = mask and 8388608.inv() }
                24 -> tpoId = nullableStringAdapter.fromJson(reader).also { mask = mask and 16777216.inv() }
                25 -> adrNmCp = nullableStringAdapter.fromJson(reader).also { mask = mask and 33554432.inv() }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All 26 properties present: use the primary constructor directly
        if (mask == -67108864)
            // The id cast and _id!! cannot fail here, because reaching this line means both keys
            // were read and any null value already threw.
            return RecordField(emrLbSysteme, staNmDpt, adrLbAdd3, adrLbAdd2, adrLbAdd1, codeInsee, natId, comCdInsee, id as String, dateMaj, generation, staNmAnfr, supId, admLbNom, emrDt, _id!!, coordonnees, adrLbLieu, totalCount, supNmHaut, _full_text, coord, totalDeAdmLbNom, statut, tpoId, adrNmCp)

        // The synthetic constructor takes the 26 values, then an Int mask in which a set bit means
        // use that parameter's default, then a marker. For example, JSON holding only id and _id
        // clears bits 8 and 15, giving mask -1 - 256 - 32768 = -33025, so the other 24 parameters
        // take their defaults.
        val constructorRef =
            this.constructorRef ?:
            RecordField::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                // The field is @Volatile, so other threads see the stored Constructor. Concurrent
                // first calls may each look it up, and the last store wins.
                this.constructorRef = it
            }
        // The trailing null fills the DefaultConstructorMarker slot. Absent properties pass null,
        // or 0L for _id, and their set mask bits make the constructor use defaults instead.
        return constructorRef.newInstance(emrLbSysteme, staNmDpt, adrLbAdd3, adrLbAdd2, adrLbAdd1, codeInsee, natId, comCdInsee, id, dateMaj, generation, staNmAnfr, supId, admLbNom, emrDt, _id, coordonnees, adrLbLieu, totalCount, supNmHaut, _full_text, coord, totalDeAdmLbNom, statut, tpoId, adrNmCp, mask, null)
    }

    @Volatile
    private var constructorRef: Constructor<RecordField>? = null

    /**
     * Writes every property, nulls included, in the same order as options. A null RecordField
     * itself is rejected here; per the message, wrapping the adapter with nullSafe() covers that
     * case. Whether null property values appear in the output depends on the writer's
     * serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, recordField: RecordField?) {
        if (recordField == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("emr_lb_systeme")
        nullableStringAdapter.toJson(writer, recordField.emr_lb_systeme)
        writer.name("sta_nm_dpt")
        nullableStringAdapter.toJson(writer, recordField.sta_nm_dpt)
        writer.name("adr_lb_add3")
        nullableStringAdapter.toJson(writer, recordField.adr_lb_add3)
        writer.name("adr_lb_add2")
        nullableStringAdapter.toJson(writer, recordField.adr_lb_add2)
        writer.name("adr_lb_add1")
        nullableStringAdapter.toJson(writer, recordField.adr_lb_add1)
        writer.name("code_insee")
        nullableStringAdapter.toJson(writer, recordField.code_insee)
        writer.name("nat_id")
        nullableStringAdapter.toJson(writer, recordField.nat_id)
        writer.name("com_cd_insee")
        nullableStringAdapter.toJson(writer, recordField.com_cd_insee)
        writer.name("id")
        stringAdapter.toJson(writer, recordField.id)
        writer.name("date_maj")
        nullableStringAdapter.toJson(writer, recordField.date_maj)
        writer.name("generation")
        nullableStringAdapter.toJson(writer, recordField.generation)
        writer.name("sta_nm_anfr")
        nullableStringAdapter.toJson(writer, recordField.sta_nm_anfr)
        writer.name("sup_id")
        nullableStringAdapter.toJson(writer, recordField.sup_id)
        writer.name("adm_lb_nom")
        nullableStringAdapter.toJson(writer, recordField.adm_lb_nom)
        writer.name("emr_dt")
        nullableStringAdapter.toJson(writer, recordField.emr_dt)
        writer.name("_id")
        longAdapter.toJson(writer, recordField._id)
        writer.name("coordonnees")
        nullableStringAdapter.toJson(writer, recordField.coordonnees)
        writer.name("adr_lb_lieu")
        nullableStringAdapter.toJson(writer, recordField.adr_lb_lieu)
        writer.name("total_count")
        nullableStringAdapter.toJson(writer, recordField.total_count)
        writer.name("sup_nm_haut")
        nullableStringAdapter.toJson(writer, recordField.sup_nm_haut)
        writer.name("_full_text")
        nullableStringAdapter.toJson(writer, recordField._full_text)
        writer.name("coord")
        nullableStringAdapter.toJson(writer, recordField.coord)
        writer.name("total_de_adm_lb_nom")
        nullableStringAdapter.toJson(writer, recordField.total_de_adm_lb_nom)
        writer.name("statut")
        nullableStringAdapter.toJson(writer, recordField.statut)
        writer.name("tpo_id")
        nullableStringAdapter.toJson(writer, recordField.tpo_id)
        writer.name("adr_nm_cp")
        nullableStringAdapter.toJson(writer, recordField.adr_nm_cp)
        writer.endObject()
    }

    /**
     * The capacity of 33 equals the result's length: 21 for "GeneratedJsonAdapter(", 11 for
     * "RecordField" and 1 for ")".
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("RecordField").append(')')
    }
}
