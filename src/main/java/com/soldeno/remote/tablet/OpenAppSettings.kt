/*
 * Opens the system app-details settings page for this app's package, and logs the error instead of
 * throwing if it cannot be started.
 */
package com.soldeno.remote.tablet

import android.content.Intent
import android.net.Uri

class OpenAppSettings(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            // FLAG_ACTIVITY_NEW_TASK starts the settings screen as its own task.
            activity.startActivity(
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) { android.util.Log.e("MainActivity", "Failed to open app settings", e) }
    }
}
