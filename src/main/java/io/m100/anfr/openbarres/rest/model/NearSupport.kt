/*
 * Pairs an id with coordinates, all reassignable after construction.
 */
package io.m100.anfr.openbarres.rest.model

data class NearSupport(
    var id: String,
    var latitude: Double,
    var longitude: Double
)
