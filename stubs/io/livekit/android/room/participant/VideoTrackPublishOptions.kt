// Stand-in for io.livekit.android.room.participant.VideoTrackPublishOptions
// (io.livekit:livekit-android): how a video track is published.
package io.livekit.android.room.participant

import io.livekit.android.room.track.VideoEncoding

data class VideoTrackPublishOptions(
    val name: String? = null,
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
)
