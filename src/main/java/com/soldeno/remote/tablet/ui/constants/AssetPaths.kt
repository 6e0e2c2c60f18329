/*
 * Image resource base names, given without folder or file extension.
 */
package com.soldeno.remote.tablet.ui.constants

object AssetPaths {
    // Images
    const val SOLDENO_LOGO = "soldeno_logo"
    const val WELCOME_IMAGE = "welcome"
    const val CONNECTED_IMAGE = "image_connected"
}
