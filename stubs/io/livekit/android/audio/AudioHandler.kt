// Stand-in for io.livekit.android.audio.AudioHandler (io.livekit:livekit-android): what manages
// audio focus and routing while a room is connected. The app only picks one, so no members.
package io.livekit.android.audio

interface AudioHandler
