/*
 * Routes a string from the license UI into MainActivity according to a kind fixed at construction.
 * Kind 0 starts activation for a chosen device id on the IO dispatcher, kind 2 stores the value
 * and opens code verification, and kind 1 or any other kind saves the value as the license token
 * and runs the pairing check.
 */
package com.soldeno.remote.tablet

import android.content.Context
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LicenseCallback(
    private val activity: MainActivity,
    private val kind: Int,
) : (String) -> Unit {
    override fun invoke(value: String) {
        when (kind) {
            0 -> {
                // A non-null updateInfo means an activation already started, so a second selection
                // launches no second ActivateFromLicenseList.
                if (activity.updateInfo.value != null) return
                val deviceId = value
                // The state is set before the coroutine starts, so the dialog flag and message are
                // in place while activation runs.
                activity.updateInfo.value = deviceId
                activity.usbState.value = null
                activity.errorMessage.value = deviceId
                activity.showUpdateDialog.value = true
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    ActivateFromLicenseList(activity, deviceId).run()
                }
            }

            1 -> {
                val token = value
                // apply updates the in-memory preferences immediately and writes to disk in the
                // background, so reads through these preferences see the token before checkPairing
                // runs.
                activity.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("license_token", token)
                    .apply()
                MainActivity.checkPairing(activity)
            }

            2 -> {
                activity.statusText.value = value
                activity.errorMessage.value = null
                activity.showUpdateDialog.value = false
                activity.setScreen(LicenseScreen.LicenseVerifyCode)
            }

            else -> {
                val token = value
                activity.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("license_token", token)
                    .apply()
                MainActivity.checkPairing(activity)
            }
        }
    }
}
