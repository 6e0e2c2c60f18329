// Stand-in for io.livekit.android.room.track.LocalVideoTrack (io.livekit:livekit-android): a video
// track fed by a capturer. Without native WebRTC there is no encoder behind it.
package io.livekit.android.room.track

import livekit.org.webrtc.VideoCapturer

class LocalVideoTrack internal constructor(
    val name: String,
    private val capturer: VideoCapturer,
) {
    @Volatile
    var enabled: Boolean = true

    /** Stops the capturer, as the SDK's track does. */
    fun stop() {
        capturer.stopCapture()
    }
}
