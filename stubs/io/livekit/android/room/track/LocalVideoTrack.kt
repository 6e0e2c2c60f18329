// Stand-in for io.livekit.android.room.track.LocalVideoTrack (io.livekit:livekit-android): a video
// track fed by a capturer through its observer. Without native WebRTC there is no encoder behind
// it: each frame captured while the track is published is counted on the LiveKit server stand-in,
// with its mean luma (an I420 frame's Y plane), what a viewer would see of it.
package io.livekit.android.room.track

import io.livekit.android.room.Room
import livekit.org.webrtc.CapturerObserver
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoFrame

class LocalVideoTrack internal constructor(
    val name: String,
    private val capturer: VideoCapturer,
    private val room: Room,
) {
    @Volatile
    var enabled: Boolean = true

    /** The server's id while published. */
    @Volatile
    internal var sid: String? = null

    /** True between the capturer's start and stop reports. */
    @Volatile
    var capturing: Boolean = false
        private set

    val observer = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { capturing = success }
        override fun onCapturerStopped() { capturing = false }
        override fun onFrameCaptured(frame: VideoFrame) {
            val sid = sid ?: return
            val luma = (frame.buffer as? JavaI420Buffer)?.dataY?.let { y ->
                "&luma=" + (0 until y.capacity()).sumOf { y.get(it).toInt() and 0xff } / maxOf(1, y.capacity())
            }.orEmpty()
            if (enabled && room.state == Room.State.CONNECTED) runCatching { room.call("POST", "/frame", null, "&sid=$sid$luma") }
        }
    }

    /** Stops the capturer, as the SDK's track does. */
    fun stop() {
        capturer.stopCapture()
    }
}
