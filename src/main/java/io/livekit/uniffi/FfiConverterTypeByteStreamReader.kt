/*
 * Passes a ByteStreamReader across the boundary as a Long handle. lower and write emit the handle
 * from uniffiCloneHandle, while lift and read wrap a received handle in a new ByteStreamReader.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeByteStreamReader: FfiConverter<ByteStreamReader, Long> {
    override fun lower(value: ByteStreamReader): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ByteStreamReader {
        return ByteStreamReader(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamReader {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ByteStreamReader) = 8UL

    override fun write(value: ByteStreamReader, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
