package io.m100.anfr.openbarres.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

/**
 * Chart data of an operator for a location: counts in service and waiting,
 * with the data of each system.
 */
@RealmClass
open class GraphicData(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var locationCode: String = "",
    var operator: String = "",
    var in_service: Int = 0,
    var waiting: Int = 0,
    var systems: RealmList<GraphicDataSystem> = RealmList()
) : RealmObject() {

    /**
     * This property has no backing field, so nothing is stored for it. It needs an exact string
     * match and gives null when no Operator matches.
     */
    val operatorType: Operator?
        get() = Operator.values()
            .firstOrNull { it.nameOperatorFromWeb == operator }
}
