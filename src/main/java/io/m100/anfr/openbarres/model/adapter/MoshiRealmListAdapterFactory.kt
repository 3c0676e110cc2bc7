/*
 * Supplies Moshi with the Realm list adapter whenever it is asked for an unannotated RealmList
 * type. The element adapter is built from the list's type argument through the same Moshi
 * instance, so element types use whatever adapters that instance already has.
 */
package io.m100.anfr.openbarres.model.adapter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.realm.RealmList
import io.realm.RealmObject
import java.lang.reflect.Type

class MoshiRealmListAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val rawType = Types.getRawType(type)
        // Returning null declines the request, so Moshi moves on to its other factories for
        // annotated types.
        if (annotations.isNotEmpty()) return null

        return when (rawType) {
            // nullSafe turns JSON null into a null list, and writes a null list as JSON null,
            // without reaching the array code.
            RealmList::class.java -> newRealmListAdapter<RealmObject>(type, moshi).nullSafe()
            else -> null
        }
    }

    private fun <T : RealmObject> newRealmListAdapter(
            type: Type,
            moshi: Moshi
    ): JsonAdapter<RealmList<T>> {
        // Reads the single type argument, for example Foo in RealmList<Foo>.
        val elementType = Types.collectionElementType(type, RealmList::class.java)
        val adapter = moshi.adapter<T>(elementType)
        return MoshiRealmListAdapter(adapter)
    }
}
