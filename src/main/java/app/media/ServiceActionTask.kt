/*
 * Runs one reporting command on a MediaNotificationListenerService, chosen by action: 0 starts
 * reporting, 1 schedules the notification scan, 2 sends the current state with true, and any other
 * value stops reporting.
 */
package app.media

import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService

class ServiceActionTask(
    val service: MediaNotificationListenerService,
    val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> service.startReporting()
            1 -> {
                // Schedule the notification scan only once, replacing any pending one
                if (!service.notificationScanScheduled) {
                    service.notificationScanScheduled = true
                    val previous = service.notificationScanTask
                    val handler = service.mainHandler
                    if (previous != null) {
                        handler.removeCallbacks(previous)
                    }
                    val task = NotificationScanTask(service, 0)
                    service.notificationScanTask = task
                    handler.postDelayed(task, 5000L)
                }
            }
            2 -> service.sendCurrentState(true)
            else -> service.stopReporting()
        }
    }
}
