/*
 * Converts a ByteStreamWriter to and from a Long handle, either passed directly or stored as eight
 * bytes in a ByteBuffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamWriter: FfiConverter<ByteStreamWriter, Long> {
    override fun lower(value: ByteStreamWriter): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ByteStreamWriter {
        return ByteStreamWriter(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamWriter {
        return lift(buf.getLong())
    }

    /**
     * Eight bytes, which is what the single putLong in write uses.
     */
    override fun allocationSize(value: ByteStreamWriter) = 8UL

    override fun write(value: ByteStreamWriter, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
