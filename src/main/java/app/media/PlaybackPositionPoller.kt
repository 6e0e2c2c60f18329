package app.media

import android.media.session.MediaController
import android.media.session.PlaybackState
import android.util.Log
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService

class PlaybackPositionPoller(
    val controller: MediaController,
    val service: MediaNotificationListenerService,
    val key: String,) : Runnable {
    override fun run() {
        try {
            val playbackState = controller.playbackState
            val metadata = controller.metadata

            if (playbackState != null && metadata != null) {
                val positionMs = playbackState.position
                val state = playbackState.state
                val isPlaying = state == PlaybackState.STATE_PLAYING

                if (service.repeatEnabled) {
                    if (isPlaying && positionMs >= 0) {
                        // A missing duration gives -1, which skips the restart check below.
                        val durationMs = if (metadata.containsKey(android.media.MediaMetadata.METADATA_KEY_DURATION)) {
                            metadata.getLong(android.media.MediaMetadata.METADATA_KEY_DURATION)
                        } else {
                            -1L
                        }

                        // When position approaches the end, restart from the beginning
                        if (durationMs > 0 && positionMs >= durationMs - 1500) {
                            // Example: with a 180000 ms duration, any position from 178500 ms
                            // seeks to 0 and plays again, looping the track.
                            val transportControls = controller.transportControls
                            transportControls.seekTo(0)
                            transportControls.play()

                        }
                    }
                }

                val lastState = service.lastPlaybackState
                val isStateChanged = lastState == null || state != lastState

                val lastPosition = service.lastPositionMs
                val isPositionChanged = lastPosition == null || positionMs != lastPosition

                // Only the active app is reported (the last state is shared). While playing, state
                // is sent on every tick; otherwise only when state or position differs from the last send.
                if (key == service.activePackage && (isPlaying || isStateChanged || isPositionChanged)) {
                    service.sendStateForController(controller, false)
                    service.lastPlaybackState = state
                    // lastPositionMs holds the last sent position, compared on the next tick.
                    service.lastPositionMs = positionMs
                }
            }
        } catch (e: Exception) {
            Log.w("MediaNotifListener", "Error getting position from MediaController", e)
        }

        // Keep polling only while the controller is still tracked
        val isStillConnected = service.controllersByPackage.containsKey(key)
        // Rescheduling sits outside the try, so an exception does not end polling; removing the
        // key from controllersByPackage does.
        if (isStillConnected) {
            service.mainHandler.postDelayed(this, 1000L)
        }
    }
}
