/*
 * Serializes an optional OperationType as a presence tag byte followed, for non-null values, by
 * the payload from FfiConverterTypeOperationType.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeOperationType: FfiConverterRustBuffer<OperationType?> {
    override fun read(buf: ByteBuffer): OperationType? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOperationType.read(buf)
    }

    override fun allocationSize(value: OperationType?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, a value whose inner encoding takes 4 bytes is sized at 5 here, so write
            // fits exactly.
            return 1UL + FfiConverterTypeOperationType.allocationSize(value)
        }
    }

    override fun write(value: OperationType?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOperationType.write(value, buf)
        }
    }
}
