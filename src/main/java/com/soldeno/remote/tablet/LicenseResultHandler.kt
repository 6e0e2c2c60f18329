package com.soldeno.remote.tablet

/**
 * Callback that advances the license flow on the activity.
 * Mode 0 receives a verification code and an e-mail address and opens the code screen;
 * any other mode receives a license list with an optional session value and opens the list screen.
 */
class LicenseResultHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        if (mode == 0) {
            // Both arguments must be non-null Strings in mode 0, or the cast throws.
            val detectedCode = p1 as String
            val email = p2 as String
            activity.sessionActive = false
            activity.statusText.value = email
            activity.errorMessage.value = detectedCode
            activity.showUpdateDialog.value = true
            activity.setScreen(LicenseScreen.LicenseVerifyCode)
            return
        }
        // The session value may be null.
        val p = p1 as List<com.soldeno.remote.tablet.core.LicenseItem>
        val mis = p2 as String?
        activity.missingPermissions.value = p
        activity.pendingMessage = mis
        activity.updateInfo.value = null
        activity.usbState.value = null
        activity.setScreen(LicenseScreen.LicenseList)
    }
}
