package io.m100.anfr.openbarres.utils

/**
 * Period of the radio measures and of the location updates, in ms.
 */
const val UPDATE_TIME = 5000L

/**
 * Readings outside -141..-20 dBm (such as CellInfo.UNAVAILABLE) are not signal values.
 */
fun isDbmValueInRange(dbm: Int): Boolean {
    return dbm in -141..-20
}
