// Stand-in for io.livekit.android.AudioType (io.livekit:livekit-android): the audio output type
// the app picks.
package io.livekit.android

sealed class AudioType {
    /** Audio played as media rather than as a call. */
    class MediaAudioType : AudioType()
}
