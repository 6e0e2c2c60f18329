package com.soldeno.remote.tablet

import android.content.Context
import android.util.Log
import androidx.lifecycle.lifecycleScope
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
                if (token.isNullOrEmpty()) {
                    activity.setScreen(LicenseScreen.LicenseEnter)
                } else {
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        CheckNetworkLicense(activity, token, prefs).run()
                    }
                }
            }

            1 -> {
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
                // Schedule a relaunch, then kill the current process
                try {
                    val intent = android.content.Intent(activity, MainActivity::class.java)
                    intent.addFlags(
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    )
                    val pendingIntent =
                        android.app.PendingIntent.getActivity(
                            activity,
                            0,
                            intent,
                            android.app.PendingIntent.FLAG_ONE_SHOT or
                                android.app.PendingIntent.FLAG_IMMUTABLE,
                        )
                    val alarmManager = activity.getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager
                    alarmManager.set(
                        android.app.AlarmManager.RTC,
                        System.currentTimeMillis() + 500,
                        pendingIntent,
                    )
                    android.os.Process.killProcess(android.os.Process.myPid())
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error restarting app", e)
                    try {
                        val intent = android.content.Intent(activity, MainActivity::class.java)
                        intent.addFlags(
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK,
                        )
                        activity.startActivity(intent)
                        activity.finish()
                    } catch (e2: Exception) {
                        Log.e("MainActivity", "Fallback restart also failed", e2)
                    }
                }
            }

            4 -> {
                activity.setScreen(LicenseScreen.LicenseForgot)
            }

            5 -> {
                activity.setScreen(LicenseScreen.LicenseEnter)
            }

            else -> {
                val prefs = activity.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("notificationPermissionSkipped", true).apply()
                activity.checkPermissionsAndStart()
            }
        }
    }
}
