/*
 * Encodes DataTrackOptions as its name, then its optional schema, then its optional frame
 * encoding, each handled by its own converter. read, write and allocationSize must agree on this
 * order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackOptions: FfiConverterRustBuffer<DataTrackOptions> {
    override fun read(buf: ByteBuffer): DataTrackOptions {
        // Values are consumed by position, so reordering either read or write breaks decoding of
        // every field that follows.
        return DataTrackOptions(
            FfiConverterString.read(buf),
        FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
        FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackOptions) = (
            FfiConverterString.allocationSize(value.name)
            + FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.schema)
            + FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.frameEncoding)
            )

    override fun write(value: DataTrackOptions, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterOptionalTypeDataTrackSchemaId.write(value.schema, buf)
            FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.frameEncoding, buf)
    }
}
