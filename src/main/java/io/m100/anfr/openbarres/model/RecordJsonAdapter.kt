/*
 * Converts Record values to and from JSON objects with two keys, recordid and fields. The nested
 * fields object goes through the RecordField adapter obtained from Moshi. Both keys are required
 * when reading, and any other key is skipped.
 */
package io.m100.anfr.openbarres.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RecordJsonAdapter(moshi: Moshi) : JsonAdapter<Record>() {

    private val options = JsonReader.Options.of("recordid", "fields")

    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "recordid")

    private val recordFieldAdapter = moshi.adapter<RecordField>(RecordField::class.java, emptySet(), "fields")

    override fun fromJson(reader: JsonReader): Record {
        var recordId: Long? = null
        var field: RecordField? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either key throws unexpectedNull, and a repeated key keeps its
                // last value.
                0 -> recordId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordid", "recordid", reader)
                1 -> field = recordFieldAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fields", "fields", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object leaves its local null, so missingProperty is thrown here,
        // only after the whole object has been consumed.
        return Record(recordId ?: throw Util.missingProperty("recordid", "recordid", reader), field ?: throw Util.missingProperty("fields", "fields", reader))
    }

    override fun toJson(writer: JsonWriter, record: Record?) {
        // A null Record is rejected instead of being written as JSON null.
        if (record == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("recordid")
        longAdapter.toJson(writer, record.recordid)
        writer.name("fields")
        recordFieldAdapter.toJson(writer, record.fields)
        writer.endObject()
    }

    /**
     * 28 = 21 for "GeneratedJsonAdapter(" + 6 for "Record" + 1 for ")", the exact length of the
     * result.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Record").append(')')
    }
}
