// Stand-in for io.livekit.android.room.Room (io.livekit:livekit-android), whose real SDK needs
// native WebRTC and a LiveKit server. No LiveKit server is available here, so connect() fails with
// an exception (as the SDK does when the server cannot be reached) and the room stays
// DISCONNECTED, with no remote participants.
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant

class Room internal constructor() {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    val localParticipant = LocalParticipant(this)

    /** Keyed by participant identity; stays empty, as no connection is ever made. */
    val remoteParticipants: Map<String, RemoteParticipant> = emptyMap()

    suspend fun connect(url: String, token: String) {
        throw IllegalStateException("No LiveKit server is available: cannot connect to $url")
    }

    fun disconnect() {
        state = State.DISCONNECTED
    }
}
