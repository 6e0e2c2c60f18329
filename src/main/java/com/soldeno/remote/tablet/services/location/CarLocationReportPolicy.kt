package com.soldeno.remote.tablet.services.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Decides whether the tablet's current car location is worth sending to the
 * cache again.
 */
object CarLocationReportPolicy {

    /** A fix older than this is not reported. */
    const val MAX_LOCATION_AGE_MS = 120_000L

    /** Movement at or above this distance triggers a report. */
    const val MIN_DISTANCE_M = 25.0

    /** Low-frequency heartbeat for an unchanged fresh location. */
    const val HEARTBEAT_MS = 300_000L

    /** Self-check interval. */
    const val CHECK_INTERVAL_MS = 30_000L

    /**
     * Position and elapsed-clock time of the last report, against which each new fix is compared.
     */
    data class SentReport(
        val lat: Double,
        val lng: Double,
        val sentAtElapsedMs: Long
    )

    /**
     * True on the first fix, on movement of at least MIN_DISTANCE_M, or once HEARTBEAT_MS has
     * passed since the last send; always false without a fix.
     */
    fun shouldReport(
        lastSent: SentReport?,
        location: LocationService.LastLocation?,
        nowElapsedMs: Long
    ): Boolean {
        if (!hasFix(location)) return false
        if (lastSent == null) return true
        location!!
        /**
         * An unknown age is treated as too old.
         */
        if ((location.ageMs ?: Long.MAX_VALUE) > MAX_LOCATION_AGE_MS) return false

        val movedMeters = distanceMeters(
            lastSent.lat,
            lastSent.lng,
            location.lat,
            location.lng
        )
        if (movedMeters >= MIN_DISTANCE_M) return true

        /**
         * Example: sent at 1_000_000 ms elapsed and not moved, the next report is due at
         * 1_300_000.
         */
        return nowElapsedMs - lastSent.sentAtElapsedMs >= HEARTBEAT_MS
    }

    fun hasFix(location: LocationService.LastLocation?): Boolean =
        location != null &&
            location.timestamp > 0L &&
            (location.lat != 0.0 || location.lng != 0.0)

    /** Haversine distance in meters. */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLam = Math.toRadians(lng2 - lng1)
        val a = sin(dPhi / 2).pow(2) + cos(phi1) * cos(phi2) * sin(dLam / 2).pow(2)
        // Clamping stops rounding from pushing a past 1, where asin would return NaN.
        val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return r * c
    }
}
