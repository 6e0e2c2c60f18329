// Stand-in for io.livekit.android.AudioOptions (io.livekit:livekit-android, 2.25+ parameter
// order). The app passes null for the WebRTC audio device module, its customizer and the audio
// processors, so those are typed loosely here.
package io.livekit.android

import io.livekit.android.audio.AudioHandler

data class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioHandler? = null,
    val audioDeviceModule: Any? = null,
    val javaAudioDeviceModuleCustomizer: ((builder: Any) -> Unit)? = null,
    val disableCommunicationModeWorkaround: Boolean = false,
    val audioProcessorOptions: Any? = null,
    val disableAudioPrewarming: Boolean = false,
)
