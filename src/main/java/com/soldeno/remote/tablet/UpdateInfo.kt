package com.soldeno.remote.tablet

/** A newer build offered by the update server: its version name and where to download the APK. */
data class UpdateInfo(
    val version: String,
    val apkUrl: String,
)
