// Stand-in for io.livekit.android.room.participant.RemoteParticipant (io.livekit:livekit-android):
// another participant of a room. The app only counts them.
package io.livekit.android.room.participant

class RemoteParticipant(val identity: String)
