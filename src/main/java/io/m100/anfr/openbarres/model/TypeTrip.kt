/*
 * The kinds of trip, each stored by its name in Trip.rawType.
 */
package io.m100.anfr.openbarres.model

enum class TypeTrip {
    chrono, free
}
