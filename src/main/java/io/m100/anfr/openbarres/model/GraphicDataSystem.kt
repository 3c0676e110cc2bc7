/*
 * Realm-persisted record pairing a generation and a system label with active and waiting counts,
 * keyed by a random UUID string by default.
 */
package io.m100.anfr.openbarres.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass
open class GraphicDataSystem(
        @PrimaryKey var id: String = UUID.randomUUID().toString(),
        var generation: String = "",
        var system: String = "",
        var total_active: Int = 0,
        var total_waiting: Int = 0
) : RealmObject()
