/*
 * Converts a nullable ClosedStream to and from buffer bytes as a one-byte presence tag, followed
 * for non-null values by the encoding from FfiConverterTypeClosedStream.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeClosedStream: FfiConverterRustBuffer<ClosedStream?> {
    override fun read(buf: ByteBuffer): ClosedStream? {
        // Any nonzero tag counts as present, and get() advances the position, so the inner read
        // starts right after the tag.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeClosedStream.read(buf)
    }

    override fun allocationSize(value: ClosedStream?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeClosedStream.allocationSize(value)
        }
    }

    override fun write(value: ClosedStream?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeClosedStream.write(value, buf)
        }
    }
}
