/*
 * Passes DataTrackStream objects across the boundary as Long handles. read takes one 8-byte long
 * and lifts it into a new wrapper, while write stores the handle that lower gets from
 * uniffiCloneHandle.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackStream: FfiConverter<DataTrackStream, Long> {
    override fun lift(value: Long): DataTrackStream {
        return DataTrackStream(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): DataTrackStream {
        return lift(buf.getLong())
    }

    override fun lower(value: DataTrackStream): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: DataTrackStream) = 8UL

    override fun write(value: DataTrackStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
