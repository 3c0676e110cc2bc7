/*
 * Realm-persisted map point holding coordinates, an optional name and shape, an insee string and a
 * list of GraphicData entries, keyed by a random UUID.
 */
package io.m100.anfr.openbarres.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass
open class Location5GData(
        @PrimaryKey var id: String = UUID.randomUUID().toString(),
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var name: String? = null,
        var insee: String = "",
        var shape: String? = null,
        var operators: RealmList<GraphicData> = RealmList()
) : RealmObject()
