/*
 * Encodes OperationType as a 4-byte int holding its ordinal plus one, so the first constant is
 * written as 1 and is read back from index 0.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOperationType: FfiConverterRustBuffer<OperationType> {
    override fun read(buf: ByteBuffer) = try {
        OperationType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: OperationType) = 4UL

    override fun write(value: OperationType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
