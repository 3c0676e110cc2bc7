package io.m100.anfr.openbarres.ext

import android.content.Context
import android.net.ConnectivityManager

/**
 * True when the device has a connected network.
 */
val Context.hasNetwork: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
