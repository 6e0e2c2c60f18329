/*
 * Serializes a LogForwardEntry into a RustBuffer as five fields in a fixed order: level, target,
 * file, line and message, each through its own converter. read, write and allocationSize must keep
 * that same order. allocationSize adds up the field sizes so that a buffer can be sized before
 * write runs.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLogForwardEntry: FfiConverterRustBuffer<LogForwardEntry> {
    override fun read(buf: ByteBuffer): LogForwardEntry {
        return LogForwardEntry(
            FfiConverterTypeLogForwardLevel.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: LogForwardEntry) = (
            FfiConverterTypeLogForwardLevel.allocationSize(value.level) +
            FfiConverterString.allocationSize(value.target) +
            FfiConverterOptionalString.allocationSize(value.file) +
            FfiConverterOptionalUInt.allocationSize(value.line) +
            FfiConverterString.allocationSize(value.message)
    )

    override fun write(value: LogForwardEntry, buf: ByteBuffer) {
        FfiConverterTypeLogForwardLevel.write(value.level, buf)
        FfiConverterString.write(value.target, buf)
        // file and line go through the optional converters, which is how a null file or line is
        // carried.
        FfiConverterOptionalString.write(value.file, buf)
        FfiConverterOptionalUInt.write(value.line, buf)
        FfiConverterString.write(value.message, buf)
    }
}
