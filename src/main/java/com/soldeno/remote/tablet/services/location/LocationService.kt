package com.soldeno.remote.tablet.services.location

import android.content.Context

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
        @Volatile
        private var INSTANCE: LocationService? = null

        /** Keeps only the application context. */
        fun getInstance(context: Context): LocationService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocationService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /** The last known fix, or null when there is none. */
    fun getLastLocation(): LastLocation? =
        TODO("location job: last known GPS fix")

    /**
     * Calls [callback] once with a fix no older than [maxAgeMs]: the last one if fresh enough,
     * otherwise the next one, or the best one known after [timeoutMs].
     */
    fun requestFreshLocation(maxAgeMs: Long, timeoutMs: Long, callback: (LastLocation) -> Any?): Unit =
        TODO("location job: fresh GPS fix on request")

    /** Speed of the last GPS fix in km/h, or null when unknown. */
    fun gpsSpeedKmh(): Int? =
        TODO("location job: GPS speed")
}
