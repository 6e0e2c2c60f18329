package com.soldeno.remote.tablet.core

import android.content.Context
import android.provider.Settings

object NotificationListenerPermissionHelper {
  /** True when the user has switched this app on under notification access. */
  fun isEnabled(context: Context): Boolean {
    val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
    return enabled.split(':').any { it.substringBefore('/') == context.packageName }
  }
}
