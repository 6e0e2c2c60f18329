/*
 * Immutable set of vehicle readings in which any field may be missing; tires keeps four slots, and
 * a slot is null when that tire is unknown.
 */
package com.soldeno.remote.tablet.services.telemetry

data class TelemetrySnapshot(
    val battery: Int? = null,
    val rangeKm: Int? = null,
    val kmh: Int? = null,
    val gear: String? = null,
    val tires: List<Tire?> = List(4) { null },
) {
    val hasAny get() = battery != null || rangeKm != null || kmh != null || gear != null ||
        tires.any { it != null }
    val moving get() = (kmh ?: 0) > 0
}
