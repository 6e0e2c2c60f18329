/*
 * Holds the app's color palette as packed ARGB Int values, parsed once when the object is first
 * used.
 */
package com.soldeno.remote.tablet.ui.constants

import android.graphics.Color

object AppColors {
    // Brand colors
    val PrimaryRed = Color.parseColor("#E53935")
    val PrimaryOrange = Color.parseColor("#FF6F00")
    val AccentBlue = Color.parseColor("#1E88E5")
    val AccentPurple = Color.parseColor("#5E35B1")

    // UI colors
    val SuccessGreen = Color.parseColor("#43A047")
    val WarningYellow = Color.parseColor("#FDD835")
    /**
     * Same value as PrimaryRed, kept as a separate name for error states.
     */
    val ErrorRed = Color.parseColor("#E53935")

    // Neutral colors
    val White = Color.WHITE
    val Black = Color.BLACK
    val Grey = Color.parseColor("#9E9E9E")
    val LightGrey = Color.parseColor("#E0E0E0")
    val DarkGrey = Color.parseColor("#424242")
}
