/*
 * Collects fixed app-wide values: name and version text, Float sizes, a preference key and a
 * splash delay.
 */
package com.soldeno.remote.tablet.ui.constants

object AppConstants {
    // App info
    const val APP_NAME = "Soldeno Remote"
    const val APP_VERSION = "1.0.0"

    // License
    const val LICENSE_FORM_WIDTH = 632f
    const val LICENSE_INPUT_HEIGHT = 56f
    const val QR_CODE_SIZE_LARGE = 400f
    const val QR_CODE_SIZE_MEDIUM = 300f
    const val QR_CODE_SIZE_SMALL = 200f

    // Dimensions
    const val PADDING_SMALL = 8f
    const val PADDING_MEDIUM = 16f
    const val PADDING_LARGE = 24f
    const val PADDING_X_LARGE = 32f

    const val BORDER_RADIUS_SMALL = 8f
    const val BORDER_RADIUS_MEDIUM = 16f
    const val BORDER_RADIUS_LARGE = 24f

    // Preferences
    const val PREF_LICENSE_TOKEN = "license_token"

    // Delays
    const val SPLASH_DURATION_SECONDS = 3
}
