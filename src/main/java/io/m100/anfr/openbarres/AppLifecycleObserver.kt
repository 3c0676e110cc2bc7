/*
 * Ties cell measurement scanning and a foreground flag to the whole process lifecycle. On start it
 * begins scanning and marks the app as in the foreground. On resume it has the application
 * re-publish permission and device-setting state. On stop it marks the app as in the background
 * and halts scanning unless the measure service is still running.
 */
package io.m100.anfr.openbarres

import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.m100.anfr.openbarres.service.ServiceMeasure
import io.m100.anfr.openbarres.utils.ForegroundBackgroundChecker
import io.m100.anfr.openbarres.utils.MeasureScanner

class AppLifecycleObserver(val context: Context, val foregroundBackgroundChecker: ForegroundBackgroundChecker) : LifecycleObserver {

    private val measureUtils = MeasureScanner(context)
    
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        // The nullable cast lets a missing telephony service through as null to start.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        measureUtils.start(telephonyManager)
        foregroundBackgroundChecker.setAppInForeground(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onEnterResume() {
        // Throws ClassCastException if the application is not a CustomApplication; running on
        // every resume re-emits permission, location and airplane-mode changes made while the app
        // was hidden.
        val applicationContext = context.applicationContext as CustomApplication
        applicationContext.initPermissions()
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        foregroundBackgroundChecker.setAppInForeground(false)
        // Keep scanning while the measure service is still running
        if (!ServiceMeasure.isServiceRunning()) {
            measureUtils.stop()
        }
    }
}
