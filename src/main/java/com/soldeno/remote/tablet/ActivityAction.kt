/*
 * Maps an integer action id, fixed at construction, to one step on MainActivity when the instance
 * is invoked as a no-argument function. Ids 1, 2, 4 and 5 switch the license screen, id 0 checks
 * or requests a license token, id 3 restarts the app, and any other id records the skipped
 * notification permission.
 */
package com.soldeno.remote.tablet

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.soldeno.remote.tablet.core.AppRestarter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ActivityAction(
    private val activity: MainActivity,
    private val actionId: Int,
) : () -> Unit {
    override fun invoke() {
        when (actionId) {
            0 -> {
                val prefs = activity.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
                val token = prefs.getString("license_token", null)
                // A missing or empty token goes to license entry; otherwise the check runs on the
                // IO dispatcher in the activity's lifecycle scope, so it is cancelled with the
                // activity.
                if (token.isNullOrEmpty()) {
                    activity.setScreen(LicenseScreen.LicenseEnter)
                } else {
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        CheckNetworkLicense(activity, token, prefs).run()
                    }
                }
            }

            1 -> {
                // The branches are ordered: flag and active session show the list, the flag alone
                // shows entry, and a false flag shows the forgot screen whatever the session is.
                if (activity.showUpdateDialog.value && activity.sessionActive) {
                    activity.setScreen(LicenseScreen.LicenseList)
                } else if (activity.showUpdateDialog.value) {
                    activity.setScreen(LicenseScreen.LicenseEnter)
                } else {
                    activity.setScreen(LicenseScreen.LicenseForgot)
                }
            }

            2 -> {
                activity.setScreen(LicenseScreen.LicenseEnter)
            }

            3 -> {
                AppRestarter.restartApp(activity, "pairing_success")
            }

            4 -> {
                activity.setScreen(LicenseScreen.LicenseForgot)
            }

            5 -> {
                activity.setScreen(LicenseScreen.LicenseEnter)
            }

            else -> {
                val prefs = activity.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
                // apply updates the in-memory preferences at once, so the flag is already true
                // when checkPermissionsAndStart runs.
                prefs.edit().putBoolean("notificationPermissionSkipped", true).apply()
                activity.checkPermissionsAndStart()
            }
        }
    }
}
