/*
 * On any broadcast, asks KeepAliveHelper to start the core services if it reports the device
 * eligible; the intent's action is never compared, so every delivered intent is handled the same
 * way.
 */
package com.soldeno.remote.tablet.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ServiceRestartReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "ServiceRestartReceiver"
    const val ACTION_RESTART_SERVICES = "com.soldeno.remote.tablet.action.RESTART_SERVICES"
  }

  override fun onReceive(context: Context, intent: Intent?) {
    intent?.action

    if (!KeepAliveHelper.isEligible(context)) {
      return
    }
    KeepAliveHelper.startCoreServices(context)
  }
}
