/*
 * Rounds a Double to the given decimals, e.g. 2.456.round(2) gives 2.46.
 */
package io.m100.anfr.openbarres.ext

import kotlin.math.round

fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return round(this * multiplier) / multiplier
}
