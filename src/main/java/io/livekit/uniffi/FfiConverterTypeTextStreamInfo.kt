/*
 * Serializes TextStreamInfo into a byte buffer and back by handing each of its twelve fields to a
 * type-specific converter. Unlike StreamTextOptions, mimeType, operationType, version and
 * generated are written as required values rather than optionals, and encryptionType comes last.
 * read, write and allocationSize must list the fields in the same order, because nothing in the
 * bytes identifies a field.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeTextStreamInfo : FfiConverterRustBuffer<TextStreamInfo> {
    override fun read(buf: ByteBuffer): TextStreamInfo {
        // The first two String reads become id and topic in that order; they share a type, so
        // swapping them would compile and silently exchange the two values.
        return TextStreamInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeOperationType.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeEncryptionType.read(buf),
        )
    }

    /**
     * Sums the same twelve per-field sizes that write emits, so the total matches the bytes
     * written.
     */
    override fun allocationSize(value: TextStreamInfo): ULong =
        FfiConverterString.allocationSize(value.id) +
                FfiConverterString.allocationSize(value.topic) +
                FfiConverterLong.allocationSize(value.timestampMs) +
                FfiConverterOptionalULong.allocationSize(value.totalLength) +
                FfiConverterMapStringString.allocationSize(value.attributes) +
                FfiConverterString.allocationSize(value.mimeType) +
                FfiConverterTypeOperationType.allocationSize(value.operationType) +
                FfiConverterInt.allocationSize(value.version) +
                FfiConverterOptionalString.allocationSize(value.replyToStreamId) +
                FfiConverterSequenceString.allocationSize(value.attachedStreamIds) +
                FfiConverterBoolean.allocationSize(value.generated) +
                FfiConverterTypeEncryptionType.allocationSize(value.encryptionType)

    override fun write(
        value: TextStreamInfo,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.topic, buf)
        // timestampMs goes through the signed Long converter, while totalLength uses an optional
        // ULong.
        FfiConverterLong.write(value.timestampMs, buf)
        FfiConverterOptionalULong.write(value.totalLength, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterString.write(value.mimeType, buf)
        FfiConverterTypeOperationType.write(value.operationType, buf)
        FfiConverterInt.write(value.version, buf)
        FfiConverterOptionalString.write(value.replyToStreamId, buf)
        FfiConverterSequenceString.write(value.attachedStreamIds, buf)
        FfiConverterBoolean.write(value.generated, buf)
        FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
    }
}
