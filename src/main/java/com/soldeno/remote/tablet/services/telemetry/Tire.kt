/*
 * Pressure, temperature and alert state for a single tire.
 */
package com.soldeno.remote.tablet.services.telemetry

data class Tire(val bar: Float, val celsius: Int, val alert: Boolean)
