/*
 * Immutable holder for three string fields, with data-class equality and copying.
 */
package io.m100.anfr.openbarres.model.adapter

data class RecordItem(
        val generation: String,
        val adm_lb_nom: String,
        val emr_lb_systeme: String
)
