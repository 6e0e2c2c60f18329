/*
 * Passes an OutgoingPacketQueue across the boundary as a 64-bit handle: lower sends a clone of the
 * queue's handle, lift wraps a received handle in a new queue, and read and write carry it as 8
 * bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingPacketQueue: FfiConverter<OutgoingPacketQueue, Long> {
    override fun lower(value: OutgoingPacketQueue): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): OutgoingPacketQueue {
        return OutgoingPacketQueue(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingPacketQueue {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingPacketQueue) = 8UL

    override fun write(value: OutgoingPacketQueue, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
