/*
 * Reads and writes a nullable DataTrackSchemaId as a tag byte, then, if present, the id encoded by
 * FfiConverterTypeDataTrackSchemaId.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId?> {
    override fun read(buf: ByteBuffer): DataTrackSchemaId? {
        // A tag of 0 yields null without consuming further bytes, which leaves the buffer at the
        // next field.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDataTrackSchemaId.read(buf)
    }

    override fun allocationSize(value: DataTrackSchemaId?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDataTrackSchemaId.allocationSize(value)
        }
    }

    override fun write(value: DataTrackSchemaId?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDataTrackSchemaId.write(value, buf)
        }
    }
}
