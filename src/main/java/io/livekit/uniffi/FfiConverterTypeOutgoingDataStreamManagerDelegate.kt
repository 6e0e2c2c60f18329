/*
 * Passes OutgoingDataStreamManagerDelegate values as 64-bit handles carried as 8 bytes. An
 * OutgoingDataStreamManagerDelegateImpl sends its cloned handle, and any other implementation is
 * inserted into handleMap, whose key is sent instead.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingDataStreamManagerDelegate: FfiConverter<OutgoingDataStreamManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<OutgoingDataStreamManagerDelegate>()

    override fun lower(value: OutgoingDataStreamManagerDelegate): Long {
        return when (value) {
            is OutgoingDataStreamManagerDelegateImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): OutgoingDataStreamManagerDelegate {
        // Only the low bit chooses the case: an even handle is wrapped in a new
        // OutgoingDataStreamManagerDelegateImpl, and an odd one is taken out of handleMap.
        return when {
            (value and 1L) == 0L -> OutgoingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
            else -> handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingDataStreamManagerDelegate) = 8UL

    override fun write(value: OutgoingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
