/*
 * Serializes DataTrackInfo to and from a byte buffer by handing each of its five fields to that
 * field's own converter, in a fixed order: sid, name, usesE2ee, schema, frameEncoding. read, write
 * and allocationSize must all keep this same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackInfo: FfiConverterRustBuffer<DataTrackInfo> {
    override fun read(buf: ByteBuffer): DataTrackInfo {
        // Fields are read by position straight into the constructor, so their order must match
        // both the constructor parameters and the order write uses.
        return DataTrackInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
        FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    /**
     * The total is just the sum of the fields' sizes, with no extra header.
     */
    override fun allocationSize(value: DataTrackInfo) = (
            FfiConverterString.allocationSize(value.sid)
            + FfiConverterString.allocationSize(value.name)
            + FfiConverterBoolean.allocationSize(value.usesE2ee)
            + FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.schema)
            + FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.frameEncoding)
            )

    override fun write(value: DataTrackInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.sid, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterBoolean.write(value.usesE2ee, buf)
            FfiConverterOptionalTypeDataTrackSchemaId.write(value.schema, buf)
            FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.frameEncoding, buf)
    }
}
