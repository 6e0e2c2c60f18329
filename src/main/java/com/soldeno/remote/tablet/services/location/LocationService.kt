package com.soldeno.remote.tablet.services.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/** The tablet's GPS: the last fix, a fresh fix on request, and the GPS speed. */
class LocationService private constructor(private val context: Context) {

    /**
     * One GPS fix. [timestamp] is epoch ms (≤0 means no fix), [ageMs] how old the fix was when read,
     * [accuracy] the horizontal accuracy in metres.
     */
    data class LastLocation(
        val lat: Double,
        val lng: Double,
        val timestamp: Long,
        val ageMs: Long?,
        val accuracy: Float?,
    )

    companion object {
        private const val TAG = "LocationService"

        @Volatile
        private var INSTANCE: LocationService? = null

        /** Keeps only the application context. */
        fun getInstance(context: Context): LocationService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocationService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The platform's last fix: GPS first, then the network provider; null without one or without permission. */
    private fun lastFix(provider: String? = null): Location? = try {
        (if (provider != null) listOf(provider) else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
            .firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
    } catch (e: SecurityException) {
        Log.w(TAG, "No location permission", e)
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun Location.toLastLocation() = LastLocation(
        latitude, longitude, time, System.currentTimeMillis() - time, if (hasAccuracy()) accuracy else null,
    )

    /** The last known fix, or null when there is none. */
    fun getLastLocation(): LastLocation? = lastFix()?.toLastLocation()

    /**
     * Calls [callback] once with a fix no older than [maxAgeMs]: the last one if fresh enough,
     * otherwise the next one, or the best one known after [timeoutMs].
     */
    fun requestFreshLocation(maxAgeMs: Long, timeoutMs: Long, callback: (LastLocation) -> Any?) {
        val last = getLastLocation()
        if (last != null && last.ageMs != null && last.ageMs <= maxAgeMs) {
            mainHandler.post { callback(last) }
            return
        }
        val delivered = AtomicBoolean(false)
        lateinit var listener: LocationListener
        // Without any fix the callback still gets an answer: timestamp 0 reads as "no fix".
        val deliver = { loc: LastLocation? ->
            if (delivered.compareAndSet(false, true)) {
                locationManager.removeUpdates(listener)
                callback(loc ?: LastLocation(0.0, 0.0, 0L, null, null))
            }
        }
        listener = LocationListener { deliver(it.toLastLocation()) }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
        } catch (e: Exception) {
            Log.w(TAG, "GPS updates unavailable", e)
        }
        mainHandler.postDelayed({ deliver(getLastLocation()) }, timeoutMs)
    }

    /** Speed of the last GPS fix in km/h, or null when unknown. */
    fun gpsSpeedKmh(): Int? = lastFix(LocationManager.GPS_PROVIDER)?.takeIf { it.hasSpeed() }?.let { (it.speed * 3.6f).roundToInt() }
}
