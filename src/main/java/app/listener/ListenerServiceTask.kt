package app.listener

import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService

/**
 * Runs on the media listener's handler. Kind 2 sets (or, with null, clears) the phone that asked
 * for media reports with media_control.
 */
class ListenerServiceTask(
    private val service: MediaNotificationListenerService,
    private val text: String?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> service.requestingDeviceId = text
        }
    }
}
