/*
 * Stand-in for Google Play services' fused location, which needs the Play services app on a
 * device. Only the members TrackingService calls: the fixes come from the platform
 * LocationManager's GPS provider and are delivered on the given looper.
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    /** The stand-in has one provider, so the priority and the wait for accuracy change nothing. */
    class Builder(priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val lastLocation: Location?)

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** Throws SecurityException without a location permission, as the platform does. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("no location permission")
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
        listeners[callback] = listener
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
