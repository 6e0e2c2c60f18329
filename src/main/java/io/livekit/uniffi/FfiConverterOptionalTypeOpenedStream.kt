/*
 * Handles a nullable OpenedStream on the buffer: tag 0 means null with no payload, and tag 1 is
 * followed by the encoding from FfiConverterTypeOpenedStream.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeOpenedStream: FfiConverterRustBuffer<OpenedStream?> {
    override fun read(buf: ByteBuffer): OpenedStream? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOpenedStream.read(buf)
    }

    override fun allocationSize(value: OpenedStream?): ULong {
        if (value == null) {
            // The 1 here is the tag byte alone, matching the single put(0) in write.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeOpenedStream.allocationSize(value)
        }
    }

    override fun write(value: OpenedStream?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOpenedStream.write(value, buf)
        }
    }
}
