/*
 * Serializes a Claims record field by field into a ByteBuffer and reads it back in the same fixed
 * sequence: exp, iss, nbf, sub, name, the video and SIP grants, sha256, metadata, attributes and
 * an optional room configuration. Each field is handed to the converter for its own type, so the
 * record's layout is those encodings placed end to end with no tag between them.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeClaims: FfiConverterRustBuffer<Claims> {
    /**
     * Named arguments run in the order written, so this order decides which bytes each field
     * consumes; it must match write, or every later field is decoded from the wrong offset.
     */
    override fun read(buf: ByteBuffer): Claims {
        return Claims(
            exp = FfiConverterULong.read(buf),
            iss = FfiConverterString.read(buf),
            nbf = FfiConverterULong.read(buf),
            sub = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            video = FfiConverterTypeVideoGrants.read(buf),
            sip = FfiConverterTypeSIPGrants.read(buf),
            sha256 = FfiConverterString.read(buf),
            metadata = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            roomConfiguration = FfiConverterOptionalTypeRoomConfiguration.read(buf),
        )
    }

    /**
     * Sums the per-field sizes so a buffer big enough for write can be allocated first; any field
     * added to write must also be added here, or the buffer comes up short.
     */
    override fun allocationSize(value: Claims) = (
            FfiConverterULong.allocationSize(value.exp) +
            FfiConverterString.allocationSize(value.iss) +
            FfiConverterULong.allocationSize(value.nbf) +
            FfiConverterString.allocationSize(value.sub) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeVideoGrants.allocationSize(value.video) +
            FfiConverterTypeSIPGrants.allocationSize(value.sip) +
            FfiConverterString.allocationSize(value.sha256) +
            FfiConverterString.allocationSize(value.metadata) +
            FfiConverterMapStringString.allocationSize(value.attributes) +
            FfiConverterOptionalTypeRoomConfiguration.allocationSize(value.roomConfiguration)
    )

    override fun write(value: Claims, buf: ByteBuffer) {
        FfiConverterULong.write(value.exp, buf)
        FfiConverterString.write(value.iss, buf)
        FfiConverterULong.write(value.nbf, buf)
        FfiConverterString.write(value.sub, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeVideoGrants.write(value.video, buf)
        FfiConverterTypeSIPGrants.write(value.sip, buf)
        FfiConverterString.write(value.sha256, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterOptionalTypeRoomConfiguration.write(value.roomConfiguration, buf)
    }
}
