/*
 * Passes IncomingStreamQueue objects across as a 64-bit handle. lower takes the object's handle,
 * lift wraps a handle in a new object, and read and write move that handle as eight bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeIncomingStreamQueue: FfiConverter<IncomingStreamQueue, Long> {
    override fun lower(value: IncomingStreamQueue): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: IncomingStreamQueue): ULong = 8UL

    override fun lift(value: Long): IncomingStreamQueue {
        return IncomingStreamQueue(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun write(value: IncomingStreamQueue, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
