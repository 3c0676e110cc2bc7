/*
 * Finds the mobile operator name to show. It starts from TelephonyManager's network operator name.
 * On Android N and later, when READ_PHONE_STATE is granted and a default data subscription exists,
 * it uses that subscription's carrier name instead. A second extension gives direct access to
 * TelephonyManager.
 */
package io.m100.anfr.openbarres.ext

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

fun Context.getNetworkOperatorNameCompat(): String {
    val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    var operatorName = telephonyManager.networkOperatorName

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Without this permission, the subscription lookup is skipped and the network operator
        // name is kept.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            val subscriptionManager = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            if (SubscriptionManager.getDefaultDataSubscriptionId() != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                // A null subscription info or carrier name leaves the earlier name unchanged.
                subscriptionManager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId())?.carrierName?.toString()?.let {
                    operatorName = it
                }
            }
        }
    }

    return operatorName
}

val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
