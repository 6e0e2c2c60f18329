/*
 * Declares reading a byte stream chunk by chunk or whole, plus its metadata.
 */
package io.livekit.uniffi

interface ByteStreamReaderInterface {
    
    suspend fun next(): ByteArray?
    
    suspend fun readAll(): ByteArray
    
    fun `info`(): `ByteStreamInfo` 
    
    companion object
}
