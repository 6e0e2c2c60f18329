/*
 * Activates a license picked from the list through one of two server calls, chosen by whether the
 * activity holds a pending session value. Without one, it calls activate with the license and the
 * status text, and on success it sets sessionActive and opens the verification-code screen. With
 * one, it calls forgotActivate, saves the returned token in shared preferences and hands off to
 * checkPairing. Every failure, including thrown exceptions, ends in activateFromList, which shows
 * a message through usbState. Activity state changes are made inside
 * withContext(Dispatchers.Main).
 */
package com.soldeno.remote.tablet

import kotlinx.coroutines.withContext

/**
 * Activates the chosen license from the license list and reports the outcome on the main thread.
 */
class ActivateFromLicenseList(
    private val activity: MainActivity,
    private val license: String
) {
    suspend fun run() {
            try {
                val pending = activity.pendingMessage
                if (pending == null) {
                    // No pending session: request activation, then ask for the verification code
                    val resp = com.soldeno.remote.tablet.core.LicenseApiClient.activate(
                        license, activity.statusText.value as String)
                    if (resp.success) {
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            activity.updateInfo.value = null
                            activity.sessionActive = true
                            activity.setScreen(LicenseScreen.LicenseVerifyCode)
                        }
                    } else {
                        activateFromList(activity, license, resp.message)
                    }
                } else {
                    // Pending session: activate directly and store the returned token
                    val resp = com.soldeno.remote.tablet.core.LicenseApiClient.forgotActivate(
                        activity.statusText.value as String, pending, license)
                    val tokenStr = resp.token
                    // A success without a token counts as a failure, so nothing is stored.
                    if (resp.success && tokenStr != null) {
                        // The session value is cleared only on success, so a failed attempt keeps
                        // it for a retry.
                        activity.pendingMessage = null
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            activity.updateInfo.value = null
                            val prefs = activity.getSharedPreferences(
                                "soldeno_prefs", android.content.Context.MODE_PRIVATE)
                            prefs.edit().putString("license_token", tokenStr).apply()
                            MainActivity.checkPairing(activity)
                        }
                    } else {
                        // A 401 replaces the server message with a fixed one telling the user to
                        // go back and fetch the license again for a new code.
                        val errMsg = if (resp.statusCode == 401) {
                            "Phiên xác thực đã hết hạn. Vui lòng bấm \"Quay lại\" và lấy lại license để nhận mã mới."
                        } else resp.message
                        activateFromList(activity, license, errMsg)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Activate from license list failed", e)
                activateFromList(activity, license, "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.")
            }
    }

    companion object {
        /**
         * Clears updateInfo and shows errMessage, falling back to a generic message naming the
         * license when it is null or blank, e.g. "" or "  ".
         */
        internal suspend fun activateFromList(activity: MainActivity, license: String, errMessage: String?) {
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                activity.updateInfo.value = null
                activity.usbState.value = errMessage?.takeIf { it.isNotBlank() }
                    ?: "Không kích hoạt được license $license. Vui lòng thử lại."
            }
        }
    }
}
