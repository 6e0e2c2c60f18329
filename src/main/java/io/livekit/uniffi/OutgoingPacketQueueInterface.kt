package io.livekit.uniffi

/**
 * Each nextPackets call may return several packets, and all of them need to be sent.
 */
interface OutgoingPacketQueueInterface {
    
    /**
     * Waits until one or more packets are available to be sent.
     */
    suspend fun nextPackets(): List<kotlin.ByteArray>
    
    /**
     * Closes the stream.
     */
    fun closeStream()
    
    companion object
}
