/*
 * Serializes StreamByteOptions into a byte buffer and back, handing each field to the converter
 * for its type. Nothing in the encoding names a field, so write, read and allocationSize must all
 * walk the fields in one shared order. Changing the order in one method without the others
 * corrupts every field after the change.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeStreamByteOptions : FfiConverterRustBuffer<StreamByteOptions> {
    override fun read(buf: ByteBuffer): StreamByteOptions {
        // Arguments bind to constructor parameters by position, so the four OptionalString reads
        // become id, mimeType, name and senderIdentity, matching the write order below.
        return StreamByteOptions(
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Adds up the sizes of the same nine fields that write emits, so the total equals the bytes
     * written.
     */
    override fun allocationSize(value: StreamByteOptions): ULong =
        FfiConverterString.allocationSize(value.topic) +
                FfiConverterMapStringString.allocationSize(value.attributes) +
                FfiConverterSequenceString.allocationSize(value.destinationIdentities) +
                FfiConverterOptionalString.allocationSize(value.id) +
                FfiConverterOptionalString.allocationSize(value.mimeType) +
                FfiConverterOptionalString.allocationSize(value.name) +
                FfiConverterOptionalULong.allocationSize(value.totalLength) +
                FfiConverterOptionalBoolean.allocationSize(value.compress) +
                FfiConverterOptionalString.allocationSize(value.senderIdentity)

    override fun write(
        value: StreamByteOptions,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.topic, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterSequenceString.write(value.destinationIdentities, buf)
        FfiConverterOptionalString.write(value.id, buf)
        FfiConverterOptionalString.write(value.mimeType, buf)
        FfiConverterOptionalString.write(value.name, buf)
        // totalLength is an optional ULong and sits between name and compress, as it does in read.
        FfiConverterOptionalULong.write(value.totalLength, buf)
        FfiConverterOptionalBoolean.write(value.compress, buf)
        FfiConverterOptionalString.write(value.senderIdentity, buf)
    }
}
