package io.m100.anfr.openbarres.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

// Default value are required for Realm to Work
@RealmClass
open class News(
        @PrimaryKey var id: String? = null,
        var title: String? = null,
        var content: String? = null,
        var picture: String? = null,
        var date: Long? = null
) : RealmObject()
