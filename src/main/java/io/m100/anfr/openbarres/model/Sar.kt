package io.m100.anfr.openbarres.model

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Class to keep the sar value
 */
@RealmClass
open class Sar(
    var sar_source: String? = null,
    var sar_head_man: String? = null,
    var sar_body_man: String? = null,
    var sar_body_distance_man: String? = null,
    var sar_member_man: String? = null,
    var sar_head_anfr: String? = null,
    var sar_body_anfr: String? = null,
    var sar_body_distance_anfr: String? = null,
    var sar_body_norm_anfr: String? = null,
    var sar_member_anfr: String? = null,
    var source_link: String? = null,
    var source_description: String?=null
) : RealmObject()
