/*
 * Moves RemoteDataTrackManager objects across the FFI boundary as a single Long handle, either
 * passed directly or as an 8-byte buffer entry.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackManager : FfiConverter<RemoteDataTrackManager, Long> {
    override fun lower(value: RemoteDataTrackManager): Long = value.uniffiCloneHandle()

    /**
     * lift and read wrap each incoming handle in a new RemoteDataTrackManager, and write goes
     * through lower.
     */
    override fun lift(value: Long): RemoteDataTrackManager = RemoteDataTrackManager(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): RemoteDataTrackManager = lift(buf.getLong())

    override fun allocationSize(value: RemoteDataTrackManager) = 8UL

    override fun write(value: RemoteDataTrackManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
