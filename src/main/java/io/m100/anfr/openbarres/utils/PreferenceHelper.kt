package io.m100.anfr.openbarres.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings kept across restarts. Writes are synchronous, since screens finish right after them.
 */
class PreferenceHelper(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    var idConsent: String?
        get() = preferences.getString("idConsent", null)
        set(value) = putString("idConsent", value)

    var serverKey: String?
        get() = preferences.getString("serverKey", null)
        set(value) = putString("serverKey", value)

    var hasFinishOnBoarding: Boolean
        get() = preferences.getBoolean("hasFinishOnBoarding", false)
        set(value) = putBoolean("hasFinishOnBoarding", value)

    var hasFirstPassByTelephony: Boolean
        get() = preferences.getBoolean("hasFirstPassByTelephony", false)
        set(value) = putBoolean("hasFirstPassByTelephony", value)

    var isSubscribeToTopic: Boolean
        get() = preferences.getBoolean("isSubscribeToTopic", false)
        set(value) = putBoolean("isSubscribeToTopic", value)

    var isSubscribeToGeneralTopic: Boolean
        get() = preferences.getBoolean("isSubscribeToGeneralTopic", false)
        set(value) = putBoolean("isSubscribeToGeneralTopic", value)

    private fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).commit()
    }

    private fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).commit()
    }
}
