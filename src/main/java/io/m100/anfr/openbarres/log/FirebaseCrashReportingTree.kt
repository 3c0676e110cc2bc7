/*
 * Forwards Timber calls to Crashlytics: each message is logged whatever its priority or tag, and
 * any throwable is also recorded as an exception.
 */
package io.m100.anfr.openbarres.log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Minimal Crashlytics Tree, only logging exceptions and messages.
 */

class FirebaseCrashReportingTree(private val firebaseCrashlytics: FirebaseCrashlytics) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        firebaseCrashlytics.log(message)
        t?.run { firebaseCrashlytics.recordException(this) }
    }
}
