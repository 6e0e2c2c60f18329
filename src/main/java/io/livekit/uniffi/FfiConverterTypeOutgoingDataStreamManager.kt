/*
 * Passes an OutgoingDataStreamManager across the boundary as a 64-bit handle: lower returns a
 * cloned handle of the object, lift wraps a handle in a new manager, and read and write carry that
 * handle as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingDataStreamManager: FfiConverter<OutgoingDataStreamManager, Long> {
    override fun lower(value: OutgoingDataStreamManager): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): OutgoingDataStreamManager {
        return OutgoingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManager {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingDataStreamManager) = 8UL

    override fun write(value: OutgoingDataStreamManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
