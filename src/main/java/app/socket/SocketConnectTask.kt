/*
 * Runnable that does one of three jobs on a SocketService, chosen by kind. Kind 0 turns on media
 * reporting. Kind 1 is a retry that clears retryScheduled and calls connectAll. The remaining kind
 * is the connect routine: it makes sure a tabletId is stored in prefs, registers callbacks, and
 * connects the socketManager only when paired and both IDs are present.
 */
package app.socket

import android.content.Intent
import android.util.Log
import app.media.ServiceActionTask
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService

class SocketConnectTask(private val service: SocketService, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                try {
                    // Enable media reporting, directly on the running listener service or via an intent
                    val reportIntent = Intent(MediaNotificationListenerService.ACTION_MEDIA_REPORT_ENABLE)
                    // When a listener instance is running, the work is posted to its main handler
                    // and no intent is sent.
                    val instance = MediaNotificationListenerService.activeService
                    if (instance != null) {
                        instance.mainHandler.post(ServiceActionTask(instance, 0))
                    } else {
                        // The package restriction makes the intent resolve only within this app.
                        reportIntent.setPackage(service.context.packageName)
                        try {
                            // A failed start is logged as a warning and is not retried.
                            service.context.startService(reportIntent)
                        } catch (e: Exception) {
                            Log.w("SocketService", "Failed to start service via intent for MEDIA_REPORT_ENABLE after video play", e)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("SocketService", "Error invoking enableReportingCommand after video play", e)
                }
            }
            1 -> {
                // The flag is cleared before connectAll, so it is already false while connectAll
                // runs.
                service.retryScheduled = false
                service.connectAll()
            }
            else -> {
                // The connecting flag marks a run in progress. A second run arriving meanwhile
                // returns at once, before the finally that clears the flag for the run in progress.
                if (service.connecting) {
                    Log.w("SocketService", "Socket is already connecting, waiting...")
                    return
                }
                service.connecting = true
                try {
                    val prefs = service.prefs
                    try {
                        // The ID is reread from prefs on every run, which replaces any in-memory
                        // value.
                        service.tabletId = prefs.getString("tabletId", null)
                        if (service.tabletId.isNullOrEmpty()) {
                            val now = java.util.Calendar.getInstance()
                            // Builds a 14-digit local timestamp of year, month, day, hour, minute
                            // and second, each zero-padded. Calendar months start at 0, so a month
                            // index of 2 becomes "03". Locale.US keeps the digits ASCII.
                            service.tabletId = String.format(
                                java.util.Locale.US,
                                "%04d%02d%02d%02d%02d%02d",
                                now.get(java.util.Calendar.YEAR),
                                now.get(java.util.Calendar.MONTH) + 1,
                                now.get(java.util.Calendar.DAY_OF_MONTH),
                                now.get(java.util.Calendar.HOUR_OF_DAY),
                                now.get(java.util.Calendar.MINUTE),
                                now.get(java.util.Calendar.SECOND)
                            )
                            // Once stored, this ID is reused by every later run instead of being
                            // regenerated.
                            prefs.edit().putString("tabletId", service.tabletId).apply()
                        }

                        // Callbacks are registered before the pairing check, so this also happens
                        // when no connection is attempted.
                        service.registerCallbacks()

                        try {
                            val paired = prefs.getBoolean("isPaired", false)
                            val tid = service.tabletId
                            var did = prefs.getString("deviceId", null)
                            // An in-memory deviceId on the service takes priority over the one
                            // stored in prefs.
                            if (service.deviceId != null) {
                                did = service.deviceId
                            }
                            // If the tablet is unpaired or either ID is empty, the run ends
                            // without connecting.
                            if (paired && !tid.isNullOrEmpty() && !did.isNullOrEmpty()) {
                                service.socketManager.connect(tid, did)
                            } else {
                                if (did == null || did.isEmpty()) {
                                }
                            }
                        } catch (e: Exception) {
                            // The inner catch covers only the pairing check and connect. ID setup
                            // and callback registration fall to the outer catch.
                            Log.e("SocketService", "Error during auto-reconnect namespaces", e)
                        }
                    } catch (e: Exception) {
                        Log.e("SocketService", "Error initializing socket", e)
                    }
                } finally {
                    // Runs after either catch or normal completion, so a failed attempt does not
                    // block later runs.
                    service.connecting = false
                }
            }
        }
    }
}
