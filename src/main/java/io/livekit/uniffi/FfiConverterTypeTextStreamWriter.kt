package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * Passes TextStreamWriter across the boundary as a Long handle. lower returns the handle from
 * uniffiCloneHandle, lift wraps a handle in a new TextStreamWriter, and read and write move that
 * handle as 8 bytes.
 */
public object FfiConverterTypeTextStreamWriter : FfiConverter<TextStreamWriter, Long> {
    override fun lower(value: TextStreamWriter): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): TextStreamWriter {
        return TextStreamWriter(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): TextStreamWriter {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: TextStreamWriter) = 8UL

    override fun write(
        value: TextStreamWriter,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
