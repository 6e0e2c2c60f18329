/*
 * Encodes a ByteStreamInfo as eight fields laid end to end, with no separators or field tags: id,
 * topic, timestampMs, totalLength, attributes, mimeType, name and encryptionType. read,
 * allocationSize and write each visit the fields in this one order. read passes the decoded values
 * positionally to the constructor, so reordering any of the three breaks decoding.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeByteStreamInfo: FfiConverterRustBuffer<ByteStreamInfo> {
    override fun read(buf: ByteBuffer): ByteStreamInfo {
        return ByteStreamInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeEncryptionType.read(buf),
        )
    }

    /**
     * The total is an upper bound rather than an exact size, because FfiConverterString reserves 3
     * bytes per UTF-16 unit plus its 4-byte length.
     */
    override fun allocationSize(value: ByteStreamInfo) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.topic) +
            FfiConverterLong.allocationSize(value.timestampMs) +
            FfiConverterOptionalULong.allocationSize(value.totalLength) +
            FfiConverterMapStringString.allocationSize(value.attributes) +
            FfiConverterString.allocationSize(value.mimeType) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeEncryptionType.allocationSize(value.encryptionType)
    )

    override fun write(value: ByteStreamInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.topic, buf)
            FfiConverterLong.write(value.timestampMs, buf)
            FfiConverterOptionalULong.write(value.totalLength, buf)
            FfiConverterMapStringString.write(value.attributes, buf)
            FfiConverterString.write(value.mimeType, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
    }
}
