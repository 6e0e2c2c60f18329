// Stand-in for io.livekit.android.room.track.VideoEncoding (io.livekit:livekit-android): bitrate
// and frame-rate caps of a published video track.
package io.livekit.android.room.track

data class VideoEncoding(
    val maxBitrate: Int,
    val maxFps: Int,
)
