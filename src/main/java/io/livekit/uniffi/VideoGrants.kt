package io.livekit.uniffi

/**
 * Every field is a mutable var, so equals and hashCode change when a field is set. Avoid mutating
 * an instance while it is a map key or set member.
 */
data class VideoGrants(
    // Permission to create a room
    var roomCreate: Boolean,
    // Permission to list available rooms
    var roomList: Boolean,
    // Permission to start a recording
    var roomRecord: Boolean,
    // Permission to control a specific room
    var roomAdmin: Boolean,
    // Permission to join a specific room
    var roomJoin: Boolean,
    // Name of the room
    var room: String,
    // Destination room
    var destinationRoom: String,
    // Allow participant to publish tracks
    var canPublish: Boolean,
    // Allow participant to subscribe to tracks
    var canSubscribe: Boolean,
    // Allow participant to publish data
    var canPublishData: Boolean,
    // Sources allowed to publish
    var canPublishSources: List<String>,
    // Allow participant to update their metadata
    var canUpdateOwnMetadata: Boolean,
    // Permission to manage ingress
    var ingressAdmin: Boolean,
    // Make participants hidden to others
    var hidden: Boolean,
    // Indicate that this is a Recorder participant
    var recorder: Boolean,
) {
    /**
     * An empty companion that lets extension functions be declared on VideoGrants itself.
     */
    companion object
}
