/*
 * Serializes StreamTextOptions field by field into a byte buffer and back, handing each field to
 * the converter for its type. The encoding is purely positional: write fixes the order, read must
 * consume that same order into the constructor, and allocationSize must count the same fields.
 * Adding or moving a field therefore means editing all three methods together.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeStreamTextOptions : FfiConverterRustBuffer<StreamTextOptions> {
    override fun read(buf: ByteBuffer): StreamTextOptions {
        // Constructor arguments are matched by position, not by name. The two SequenceString reads
        // map to destinationIdentities and attachedStreamIds, and the adjacent OptionalBoolean
        // reads map to generated then compress, so a swap compiles but mislabels the data.
        return StreamTextOptions(
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalTypeOperationType.read(buf),
            FfiConverterOptionalInt.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Must equal the bytes write produces, since it sums the same eleven per-field sizes.
     */
    override fun allocationSize(value: StreamTextOptions): ULong =
        FfiConverterString.allocationSize(value.topic) +
                FfiConverterMapStringString.allocationSize(value.attributes) +
                FfiConverterSequenceString.allocationSize(value.destinationIdentities) +
                FfiConverterOptionalString.allocationSize(value.id) +
                FfiConverterOptionalTypeOperationType.allocationSize(value.operationType) +
                FfiConverterOptionalInt.allocationSize(value.version) +
                FfiConverterOptionalString.allocationSize(value.replyToStreamId) +
                FfiConverterSequenceString.allocationSize(value.attachedStreamIds) +
                FfiConverterOptionalBoolean.allocationSize(value.generated) +
                FfiConverterOptionalBoolean.allocationSize(value.compress) +
                FfiConverterOptionalString.allocationSize(value.senderIdentity)

    override fun write(
        value: StreamTextOptions,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.topic, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterSequenceString.write(value.destinationIdentities, buf)
        FfiConverterOptionalString.write(value.id, buf)
        FfiConverterOptionalTypeOperationType.write(value.operationType, buf)
        FfiConverterOptionalInt.write(value.version, buf)
        FfiConverterOptionalString.write(value.replyToStreamId, buf)
        FfiConverterSequenceString.write(value.attachedStreamIds, buf)
        // generated comes before compress here and in read; both are optional booleans, so the
        // types would not catch them trading places.
        FfiConverterOptionalBoolean.write(value.generated, buf)
        FfiConverterOptionalBoolean.write(value.compress, buf)
        FfiConverterOptionalString.write(value.senderIdentity, buf)
    }
}
