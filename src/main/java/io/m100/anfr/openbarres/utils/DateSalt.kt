package io.m100.anfr.openbarres.utils

import java.security.SecureRandom

/**
 * Largest shift of an uploaded date, in ms.
 */
const val SALT_DATE_MAX_SHIFT = 5 * 60 * 1000L

private val saltRandom = SecureRandom()

/**
 * Shifts a measure's date (ms) by a random amount of at most five minutes either way, so the server
 * never receives the exact time of a measure.
 */
fun saltDate(date: Long): Long =
    date + (saltRandom.nextDouble() * 2 * SALT_DATE_MAX_SHIFT).toLong() - SALT_DATE_MAX_SHIFT
