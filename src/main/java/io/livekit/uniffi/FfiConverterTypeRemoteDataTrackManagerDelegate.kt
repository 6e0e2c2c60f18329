/*
 * Converts RemoteDataTrackManagerDelegate values to and from a Long. Native-backed Impl objects
 * travel as their own handle, while Kotlin implementations are parked in handleMap and travel as a
 * map key.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackManagerDelegate : FfiConverter<RemoteDataTrackManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<RemoteDataTrackManagerDelegate>()

    override fun lower(value: RemoteDataTrackManagerDelegate): Long {
        if (value is RemoteDataTrackManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        }
        // Any other implementation is stored in handleMap and sent as the key that insert returns.
        return handleMap.insert(value)
    }

    override fun lift(value: Long): RemoteDataTrackManagerDelegate {
        // If the lowest bit is 0 (even), this is an object pointer
        if (value and 1L == 0L) {
            return RemoteDataTrackManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            // Odd: a callback handle stored in handleMap
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): RemoteDataTrackManagerDelegate = lift(buf.getLong())

    override fun allocationSize(value: RemoteDataTrackManagerDelegate) = 8UL

    override fun write(
        value: RemoteDataTrackManagerDelegate,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
