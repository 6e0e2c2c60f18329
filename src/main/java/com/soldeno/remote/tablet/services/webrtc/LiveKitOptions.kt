package com.soldeno.remote.tablet.services.webrtc

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.VideoEncoding

/**
 * Caps the stream at 1.2 Mbps and at the same frame rate the capturer is started with.
 */
fun livePublishOptions(fps: Int) = VideoTrackPublishOptions(
    null,
    VideoEncoding(maxBitrate = 1_200_000, maxFps = fps),
    false,
)

// Audio setup for a video-only room: media output type and a no-op audio handler.
fun videoOnlyAudioOptions() = AudioOptions(
    AudioType.MediaAudioType(),
    NoAudioHandler(),
    null,
    null,
    true,
    null,
    true,
)
