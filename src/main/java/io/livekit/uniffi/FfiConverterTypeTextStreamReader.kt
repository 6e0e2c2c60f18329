/*
 * Passes TextStreamReader across the boundary as a Long handle. lower returns the handle from
 * uniffiCloneHandle, lift wraps a handle in a new TextStreamReader, and read and write move that
 * handle as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeTextStreamReader : FfiConverter<TextStreamReader, Long> {
    override fun lower(value: TextStreamReader): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): TextStreamReader {
        return TextStreamReader(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): TextStreamReader {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: TextStreamReader) = 8UL

    override fun write(
        value: TextStreamReader,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
