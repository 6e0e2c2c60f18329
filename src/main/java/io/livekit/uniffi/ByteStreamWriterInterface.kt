/*
 * Declares a byte stream writer: suspending writes, an open check, closing with or without a
 * reason, and synchronous metadata.
 */
package io.livekit.uniffi

interface ByteStreamWriterInterface {
    
    suspend fun closeStream()
    
    suspend fun closeWithReason(`reason`: kotlin.String)
    
    fun `info`(): `ByteStreamInfo` 
    
    suspend fun isOpen(): kotlin.Boolean
    
    suspend fun write(`data`: ByteArray)
    
    companion object
}
