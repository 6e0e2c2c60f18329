/*
 * Moves an optional LogForwardEntry through a ByteBuffer as one tag byte and, when present, the
 * entry's own encoding from FfiConverterTypeLogForwardEntry.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeLogForwardEntry: FfiConverterRustBuffer<LogForwardEntry?> {
    override fun read(buf: ByteBuffer): LogForwardEntry? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeLogForwardEntry.read(buf)
    }

    override fun allocationSize(value: LogForwardEntry?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeLogForwardEntry.allocationSize(value)
        }
    }

    override fun write(value: LogForwardEntry?, buf: ByteBuffer) {
        if (value == null) {
            // Writing only 0 for null keeps the output at the 1 byte that allocationSize reserved.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeLogForwardEntry.write(value, buf)
        }
    }
}
