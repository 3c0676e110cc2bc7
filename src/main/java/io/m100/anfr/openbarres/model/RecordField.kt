/*
 * Holds one decoded record as a flat set of mostly text fields, read from JSON through a Moshi
 * adapter generated at compile time.
 */
package io.m100.anfr.openbarres.model

import com.squareup.moshi.JsonClass

/**
 * With no Json name annotations, each JSON key must match a property name exactly; a key absent
 * from the input keeps its default, so most fields become null, id becomes empty and _id becomes
 * 0.
 */
@JsonClass(generateAdapter = true)
data class RecordField(
    val emr_lb_systeme: String? = null,
    val sta_nm_dpt: String? = null,
    val adr_lb_add3: String? = null,
    val adr_lb_add2: String? = null,
    val adr_lb_add1: String? = null,
    val code_insee: String? = null,
    val nat_id: String? = null,
    val com_cd_insee: String? = null,
    val id: String = "",
    val date_maj: String? = null,
    val generation: String? = null,
    val sta_nm_anfr: String? = null,
    val sup_id: String? = null,
    val adm_lb_nom: String? = null,
    val emr_dt: String? = null,
    val _id: Long = 0,
    val coordonnees: String? = null,
    val adr_lb_lieu: String? = null,
    val total_count: String? = null,
    val sup_nm_haut: String? = null,
    val _full_text: String? = null,
    val coord: String? = null,
    val total_de_adm_lb_nom: String? = null,
    val statut: String? = null,
    val tpo_id: String? = null,
    val adr_nm_cp: String? = null
)
