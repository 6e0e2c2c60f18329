/*
 * Serializes a DataTrackFrame as its payload bytes, written by the byte-array converter from the
 * livekit_common package, followed by an optional unsigned timestamp, and reads them back in that
 * same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackFrame: FfiConverterRustBuffer<DataTrackFrame> {
    override fun read(buf: ByteBuffer): DataTrackFrame {
        return DataTrackFrame(
            payload = uniffi.livekit_common.FfiConverterByteArray.read(buf),
            userTimestamp = FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackFrame) = (
            uniffi.livekit_common.FfiConverterByteArray.allocationSize(value.payload) +
            FfiConverterOptionalULong.allocationSize(value.userTimestamp)
    )

    override fun write(value: DataTrackFrame, buf: ByteBuffer) {
        uniffi.livekit_common.FfiConverterByteArray.write(value.payload, buf)
        // The timestamp is written after the payload because read decodes it second.
        FfiConverterOptionalULong.write(value.userTimestamp, buf)
    }
}
