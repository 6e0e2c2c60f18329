// Stand-in for io.livekit.android.room.participant.LocalParticipant (io.livekit:livekit-android):
// this device in a room. Tracks are made locally; publishing needs a connected room, which this
// stand-in never has (no LiveKit server is available), so publishing fails with an exception.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import livekit.org.webrtc.VideoCapturer

class LocalParticipant internal constructor(private val room: Room) {
    private val published = mutableListOf<LocalVideoTrack>()

    fun createVideoTrack(name: String = "", capturer: VideoCapturer): LocalVideoTrack =
        LocalVideoTrack(name, capturer)

    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions) {
        check(room.state == Room.State.CONNECTED) { "Cannot publish ${track.name}: room is ${room.state}" }
        synchronized(published) { published.add(track) }
    }

    fun unpublishTrack(track: LocalVideoTrack, stopOnUnpublish: Boolean = true) {
        val removed = synchronized(published) { published.remove(track) }
        if (removed && stopOnUnpublish) track.stop()
    }
}
