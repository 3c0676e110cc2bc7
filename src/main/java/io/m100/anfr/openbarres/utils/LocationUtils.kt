package io.m100.anfr.openbarres.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import io.m100.anfr.openbarres.telephony.GPSInfo
import io.reactivex.Observable

/**
 * The most recent last known location of the enabled providers, null when none has one.
 */
@SuppressLint("MissingPermission")
fun getLastLocation(context: Context): Task<Location?> {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return try {
        Tasks.forResult(
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        )
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }
}

/**
 * GPS fixes, at most one every UPDATE_TIME ms, while subscribed. Delivered on the main looper, so
 * it can be subscribed from any thread.
 */
@SuppressLint("MissingPermission")
fun getUpdateLocation(context: Context): Observable<Location> {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return Observable.create { emitter ->
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                emitter.onNext(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, 0f, listener, Looper.getMainLooper())
        emitter.setCancellable { locationManager.removeUpdates(listener) }
    }
}

/**
 * Satellites used in the fix and their mean C/N0 (SNR before API 24), on each satellite status.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
fun getGpsInfo(context: Context): Observable<GPSInfo> {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return Observable.create { emitter ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val callback = object : GnssStatus.Callback() {
                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    val used = (0 until status.satelliteCount).filter { status.usedInFix(it) }
                    emitter.onNext(gpsInfoOf(used.map { status.getCn0DbHz(it) }))
                }
            }
            locationManager.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
            emitter.setCancellable { locationManager.unregisterGnssStatusCallback(callback) }
        } else {
            val listener = GpsStatus.Listener { event ->
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    val used = locationManager.getGpsStatus(null)?.satellites?.filter { it.usedInFix() }.orEmpty()
                    emitter.onNext(gpsInfoOf(used.map { it.snr }))
                }
            }
            locationManager.addGpsStatusListener(listener)
            emitter.setCancellable { locationManager.removeGpsStatusListener(listener) }
        }
    }
}

private fun gpsInfoOf(snrs: List<Float>): GPSInfo {
    return GPSInfo(num = snrs.size, snr = if (snrs.isEmpty()) null else snrs.average().toFloat())
}
