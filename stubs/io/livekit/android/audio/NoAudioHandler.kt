// Stand-in for io.livekit.android.audio.NoAudioHandler (io.livekit:livekit-android): an audio
// handler that leaves audio focus and routing alone.
package io.livekit.android.audio

class NoAudioHandler : AudioHandler
