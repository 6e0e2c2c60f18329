/*
 * Pairs an incoming data stream manager with its stream queue, so destroy releases both together.
 */
package io.livekit.uniffi

data class PolledIncomingDataStreamManager (
    var `manager`: IncomingDataStreamManager, 
    var `streams`: IncomingStreamQueue
) : Disposable {
    
    override fun destroy() {
        Disposable.destroy(
            this.`manager`,
            this.`streams`
        )
    }
    
    companion object
}
