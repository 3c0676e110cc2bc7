// Stand-in for Firebase Crashlytics (a remote crash-report service): keeps logs and exceptions in memory, sends nothing.
package com.google.firebase.crashlytics

import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {

    private val keptLogs = CopyOnWriteArrayList<String>()
    private val keptExceptions = CopyOnWriteArrayList<Throwable>()

    val logs: List<String>
        get() = keptLogs

    val exceptions: List<Throwable>
        get() = keptExceptions

    @Volatile
    var isCollectionEnabled = true
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
    }

    fun log(message: String) {
        keptLogs.add(message)
    }

    fun recordException(throwable: Throwable) {
        keptExceptions.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        /**
         * Needs no initialized FirebaseApp in this stub, unlike Crashlytics, which throws without
         * one.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
