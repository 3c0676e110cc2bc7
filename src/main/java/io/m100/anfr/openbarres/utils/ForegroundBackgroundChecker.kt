package io.m100.anfr.openbarres.utils

/**
 * Whether the app's process has a started activity; set by AppLifecycleObserver, read by
 * ServiceMeasure on its own thread.
 */
class ForegroundBackgroundChecker {

    @Volatile
    private var appInForeground = false

    val isAppInForeground: Boolean
        get() = appInForeground

    fun setAppInForeground(inForeground: Boolean) {
        appInForeground = inForeground
    }
}
