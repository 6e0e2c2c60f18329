/*
 * Moves RemoteDataTrack objects across the FFI boundary as one Long handle, either passed directly
 * or stored as an 8-byte slot in a ByteBuffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrack : FfiConverter<RemoteDataTrack, Long> {
    /**
     * Passes the handle from uniffiCloneHandle, not the wrapper itself.
     */
    override fun lower(value: RemoteDataTrack): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): RemoteDataTrack = RemoteDataTrack(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): RemoteDataTrack = lift(buf.getLong())

    override fun allocationSize(value: RemoteDataTrack) = 8UL

    override fun write(
        value: RemoteDataTrack,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
