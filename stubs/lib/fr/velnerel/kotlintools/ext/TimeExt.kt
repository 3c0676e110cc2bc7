// Stand-in for the maker's kotlintools library (fr.velnerel.kotlintools.ext): time helpers, written from the app's calls.
package fr.velnerel.kotlintools.ext

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Unix time in seconds.
 */
val Calendar.timeInSeconds: Long
    get() = TimeUnit.MILLISECONDS.toSeconds(timeInMillis)

/**
 * Epoch milliseconds to Unix seconds.
 */
fun Long.toUnixTimestamp(): Long = TimeUnit.MILLISECONDS.toSeconds(this)

/**
 * Unix seconds to epoch milliseconds.
 */
fun Long.toMillis(): Long = TimeUnit.SECONDS.toMillis(this)
