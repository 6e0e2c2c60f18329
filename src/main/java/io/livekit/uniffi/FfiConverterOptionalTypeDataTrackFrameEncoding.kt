/*
 * Wraps the DataTrackFrameEncoding converter from the uniffi.livekit_datatrack package so a
 * nullable value can cross the buffer, with 0 marking null and 1 marking a value that follows.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.DataTrackFrameEncoding
import uniffi.livekit_datatrack.FfiConverterTypeDataTrackFrameEncoding

public object FfiConverterOptionalTypeDataTrackFrameEncoding: FfiConverterRustBuffer<DataTrackFrameEncoding?> {
    override fun read(buf: ByteBuffer): DataTrackFrameEncoding? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDataTrackFrameEncoding.read(buf)
    }

    override fun allocationSize(value: DataTrackFrameEncoding?): ULong {
        if (value == null) {
            // Null needs only the tag byte, so a null field costs exactly 1 byte.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDataTrackFrameEncoding.allocationSize(value)
        }
    }

    override fun write(value: DataTrackFrameEncoding?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag goes first because read checks it before decoding anything.
            buf.put(1)
            FfiConverterTypeDataTrackFrameEncoding.write(value, buf)
        }
    }
}
