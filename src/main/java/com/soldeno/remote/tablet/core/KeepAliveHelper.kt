package com.soldeno.remote.tablet.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.soldeno.remote.tablet.AutoUpdateService
import com.soldeno.remote.tablet.CameraForegroundService

/** Decides whether the background services may run, and starts them. */
object KeepAliveHelper {
  /** Only a licensed and paired tablet runs the background services. */
  fun isEligible(context: Context): Boolean {
    val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
    return !prefs.getString("license_token", null).isNullOrEmpty() && PairingHelper.isPaired(context)
  }

  fun startCoreServices(context: Context) {
    ContextCompat.startForegroundService(context, Intent(context, CameraForegroundService::class.java))
    ContextCompat.startForegroundService(context, Intent(context, AutoUpdateService::class.java))
  }
}
