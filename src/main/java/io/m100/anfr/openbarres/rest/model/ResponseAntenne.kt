/*
 * Pairs a Record list with nhits, an integer stored separately from the list.
 */
package io.m100.anfr.openbarres.rest.model

import io.m100.anfr.openbarres.model.Record

data class ResponseAntenne(
    val records: List<Record>,
    val nhits: Int
)
