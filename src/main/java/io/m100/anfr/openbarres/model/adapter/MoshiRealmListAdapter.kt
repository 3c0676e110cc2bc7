/*
 * Converts between JSON arrays and Realm lists with Moshi. Each element goes through the separate
 * element adapter, in array order, in both directions.
 */
package io.m100.anfr.openbarres.model.adapter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import io.realm.RealmList

class MoshiRealmListAdapter<T>(
        private val elementAdapter: JsonAdapter<T>
) : JsonAdapter<RealmList<T>>() {

    /**
     * A null list is still written as an empty array, so inside this adapter a null list and an
     * empty list produce the same output.
     */
    override fun toJson(writer: JsonWriter, value: RealmList<T>?) {
        writer.beginArray()
        value?.forEach { elementAdapter.toJson(writer, it) }
        writer.endArray()
    }

    override fun fromJson(reader: JsonReader): RealmList<T>? {
        val list = RealmList<T>()

        reader.beginArray()
        while (reader.hasNext()) {
            // Whatever the element adapter returns for each entry is appended as is.
            list.add(elementAdapter.fromJson(reader))
        }
        reader.endArray()

        return list
    }
}
