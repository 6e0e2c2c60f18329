package com.soldeno.remote.tablet.services.location

import java.util.LinkedHashMap

/**
 * Build the car location payload from the last known device GPS location.
 *
 * ```json
 * { "deviceId": "...", "tabletId": "...", "lat": ..., "lng": ...,
 *   "timestamp": ..., "ageMs": ..., "accuracy": ... }
 * ```
 * When no fix exists yet it carries an explicit error marker instead of a
 * fake zero-position:
 * ```json
 * { "deviceId": "...", "tabletId": "...", "error": "no_fix" }
 * ```
 */
object CarLocationPayload {

    /** Error marker used when there is no usable fix. */
    const val ERROR_NO_FIX = "no_fix"

    /** Maximum age of a fix that still counts as fresh. */
    const val FRESH_MAX_AGE_MS = 15_000L

    /** Bound for waiting on one fresh location update. */
    const val FRESH_WAIT_TIMEOUT_MS = 8_000L

    /**
     * @param requestedDeviceId requested device id; falls back to [currentDeviceId] when empty
     * @param currentDeviceId   device id bound to this tablet
     * @param tabletId          this tablet's id
     * @param location          last known device GPS location, or null
     */
    fun build(
        requestedDeviceId: String,
        currentDeviceId: String?,
        tabletId: String?,
        location: LocationService.LastLocation?
    ): Map<String, Any> {
        // An empty requested id falls back to the tablet's bound id, then to "" when that is null
        // too, so the map never holds a null value.
        val deviceId = requestedDeviceId.ifEmpty { currentDeviceId ?: "" }
        val payload = linkedMapOf<String, Any>(
            "deviceId" to deviceId,
            "tabletId" to (tabletId ?: "")
        )
        // A non-positive timestamp or the exact 0,0 point counts as no fix, the same test as
        // CarLocationReportPolicy.hasFix.
        if (location == null || location.timestamp <= 0L ||
            (location.lat == 0.0 && location.lng == 0.0)
        ) {
            payload["error"] = ERROR_NO_FIX
            return payload
        }
        payload["lat"] = location.lat
        payload["lng"] = location.lng
        payload["timestamp"] = location.timestamp
        // Unknown ageMs or accuracy is omitted rather than sent as null; accuracy is widened to
        // Double.
        location.ageMs?.let { payload["ageMs"] = it }
        location.accuracy?.let { payload["accuracy"] = it.toDouble() }
        return payload
    }
}
