// Stand-in for Google Play services' fused location API (see README), which cannot run under
// Robolectric: only the members TrackingService calls, backed by the platform LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        /**
         * Max delay, priority and wait-for-accuracy are ignored here, whereas the Play services
         * builder applies them to the request.
         */
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun setPriority(priority: Int) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(intervalMillis, minUpdateIntervalMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newer of the GPS and network providers' last fixes. */
    val lastLocation: Task<Location?>
        get() = Task(
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        )

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        // Updates come only from the GPS provider at the minimum interval, and intervalMillis goes
        // unused; the Play services client fuses several sources.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
        return Task(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Task(null)
    }
}
