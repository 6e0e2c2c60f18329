/*
 * Converts RemoteParticipantRegistryDelegate values to and from a Long. A native-backed Impl is
 * sent as its own cloned handle. A Kotlin implementation is stored in handleMap and sent as a key.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteParticipantRegistryDelegate : FfiConverter<RemoteParticipantRegistryDelegate, Long> {
    internal val handleMap = UniffiHandleMap<RemoteParticipantRegistryDelegate>()

    override fun lower(value: RemoteParticipantRegistryDelegate): Long {
        if (value is RemoteParticipantRegistryDelegateImpl) {
            return value.uniffiCloneHandle()
        }
        // Each call adds a new map entry, even for a value that is already stored.
        return handleMap.insert(value)
    }

    override fun lift(value: Long): RemoteParticipantRegistryDelegate {
        // If the lowest bit is 0 (even), this is an object pointer
        if (value and 1L == 0L) {
            return RemoteParticipantRegistryDelegateImpl(UniffiWithHandle, value)
        } else {
            // Odd: a callback handle stored in handleMap
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): RemoteParticipantRegistryDelegate = lift(buf.getLong())

    override fun allocationSize(value: RemoteParticipantRegistryDelegate) = 8UL

    override fun write(
        value: RemoteParticipantRegistryDelegate,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
