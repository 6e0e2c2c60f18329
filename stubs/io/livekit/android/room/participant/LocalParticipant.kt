// Stand-in for io.livekit.android.room.participant.LocalParticipant (io.livekit:livekit-android):
// this device in a room. A track made here initialises its capturer with the track's observer,
// as the SDK does; publishing needs a connected room and is reported to the LiveKit server
// stand-in with the track's options, and so is unpublishing.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import livekit.org.webrtc.VideoCapturer
import org.json.JSONObject

class LocalParticipant internal constructor(private val room: Room) {
    private val published = mutableListOf<LocalVideoTrack>()

    fun createVideoTrack(name: String = "", capturer: VideoCapturer): LocalVideoTrack =
        LocalVideoTrack(name, capturer, room).also { capturer.initialize(null, room.context, it.observer) }

    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions) {
        check(room.state == Room.State.CONNECTED) { "Cannot publish ${track.name}: room is ${room.state}" }
        val request = JSONObject().put("name", options.name ?: track.name).put("simulcast", options.simulcast)
            .put("maxBitrate", options.videoEncoding?.maxBitrate ?: 0).put("maxFps", options.videoEncoding?.maxFps ?: 0)
        track.sid = room.call("POST", "/publish", request).getString("sid")
        synchronized(published) { published.add(track) }
    }

    fun unpublishTrack(track: LocalVideoTrack, stopOnUnpublish: Boolean = true) {
        val removed = synchronized(published) { published.remove(track) }
        if (!removed) return
        track.sid?.let { sid -> runCatching { room.call("POST", "/unpublish", null, "&sid=$sid") } }
        track.sid = null
        if (stopOnUnpublish) track.stop()
    }
}
