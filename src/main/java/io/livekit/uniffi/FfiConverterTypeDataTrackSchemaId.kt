/*
 * Converts DataTrackSchemaId to and from a buffer as a name string followed by an encoding value,
 * whose converter comes from the uniffi.livekit_datatrack package.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer
import uniffi.livekit_datatrack.FfiConverterTypeDataTrackSchemaEncoding

object FfiConverterTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId> {
    override fun read(buf: ByteBuffer): DataTrackSchemaId {
        return DataTrackSchemaId(
            FfiConverterString.read(buf),
            FfiConverterTypeDataTrackSchemaEncoding.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackSchemaId) = (
            FfiConverterString.allocationSize(value.name)
            + FfiConverterTypeDataTrackSchemaEncoding.allocationSize(value.encoding)
            )

    /**
     * Writes name before encoding, the same order read consumes them in.
     */
    override fun write(value: DataTrackSchemaId, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterTypeDataTrackSchemaEncoding.write(value.encoding, buf)
    }
}
