/*
 * Pairs an outgoing data stream manager with its packet queue, so destroy releases both together.
 */
package io.livekit.uniffi

data class PolledOutgoingDataStreamManager (
    var `manager`: OutgoingDataStreamManager, 
    var `packets`: OutgoingPacketQueue
) : Disposable {
    
    override fun destroy() {
        Disposable.destroy(
            this.`manager`,
            this.`packets`
        )
    }
    
    companion object
}
