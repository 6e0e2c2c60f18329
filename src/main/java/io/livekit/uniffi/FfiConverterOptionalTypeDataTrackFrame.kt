/*
 * Serializes an optional DataTrackFrame as a presence byte followed, when non-null, by the bytes
 * FfiConverterTypeDataTrackFrame produces, so read, allocationSize and write must stay in step.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDataTrackFrame: FfiConverterRustBuffer<DataTrackFrame?> {
    override fun read(buf: ByteBuffer): DataTrackFrame? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDataTrackFrame.read(buf)
    }

    override fun allocationSize(value: DataTrackFrame?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For a non-null frame whose inner encoding needs N bytes, this reserves N + 1, the
            // extra byte being the tag.
            return 1UL + FfiConverterTypeDataTrackFrame.allocationSize(value)
        }
    }

    override fun write(value: DataTrackFrame?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDataTrackFrame.write(value, buf)
        }
    }
}
