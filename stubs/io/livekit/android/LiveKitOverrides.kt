// Stand-in for io.livekit.android.LiveKitOverrides (io.livekit:livekit-android): the one
// override the app sets.
package io.livekit.android

data class LiveKitOverrides(
    val audioOptions: AudioOptions? = null,
)
