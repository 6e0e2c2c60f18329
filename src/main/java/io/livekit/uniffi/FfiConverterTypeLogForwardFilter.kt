/*
 * Encodes a LogForwardFilter as a 4-byte int equal to its ordinal plus one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLogForwardFilter: FfiConverterRustBuffer<LogForwardFilter> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 maps to the first constant, while 0 or any number past the last constant
        // throws.
        LogForwardFilter.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardFilter) = 4UL

    override fun write(value: LogForwardFilter, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
