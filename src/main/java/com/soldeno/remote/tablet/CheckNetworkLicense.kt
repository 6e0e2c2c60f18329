package com.soldeno.remote.tablet

import kotlinx.coroutines.withContext

/**
 * Verifies the stored license when a network is available, then continues on the main thread:
 * a 401/403 answer clears the stored token and returns to license entry, anything else goes on to pairing.
 */
class CheckNetworkLicense(
    private val activity: MainActivity,
    private val license: String,
    private val prefs: android.content.SharedPreferences
) {
    suspend fun run() {
        // Any failure reading connectivity counts as offline, so the flow goes on to pairing
        // instead of crashing.
        val online = try {
            val cm = activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } catch (_: Exception) { false }
        val verifyResult = if (online) com.soldeno.remote.tablet.core.LicenseApiClient.verifyLicense(activity, license) else null
        // Preference edits and screen changes run on Main after the network call has finished.
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            when {
                // Only 401 or 403 discards the stored token. Offline, success and other errors all
                // keep it and continue to pairing.
                verifyResult != null && (verifyResult.statusCode == 401 || verifyResult.statusCode == 403) -> {
                    prefs.edit().remove("license_token").apply()
                    activity.setScreen(LicenseScreen.LicenseEnter)
                }
                verifyResult == null || verifyResult.success -> MainActivity.checkPairing(activity)
                else -> {
                    android.util.Log.w(
                        "MainActivity",
                        "License verify unavailable (HTTP ${verifyResult.statusCode}), keeping stored license"
                    )
                    MainActivity.checkPairing(activity)
                }
            }
        }
    }
}
