package io.m100.anfr.openbarres.utils

import android.content.Context
import android.os.Build
import io.m100.anfr.openbarres.BuildConfig

object UserAgentUtils {

    /**
     * Application id and version, then the Android release and the device.
     */
    fun getUserAgentValue(context: Context): String =
        "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME} (${context.packageName}; Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
}
