/*
 * Serializes EncryptedPayload as payload, iv and keyIndex written back to back, and read,
 * allocationSize and write all walk the fields in that order.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeEncryptedPayload : FfiConverterRustBuffer<EncryptedPayload> {
    override fun read(buf: ByteBuffer): EncryptedPayload {
        // payload goes through the FfiConverterByteArray from uniffi.livekit_common and iv through
        // this package's own one, so changing either converter means changing it in write and
        // allocationSize as well.
        return EncryptedPayload(
            payload = uniffi.livekit_common.FfiConverterByteArray.read(buf),
            iv = FfiConverterByteArray.read(buf),
            keyIndex = FfiConverterUByte.read(buf),
        )
    }

    override fun allocationSize(value: EncryptedPayload): ULong = (
            uniffi.livekit_common.FfiConverterByteArray.allocationSize(value.`payload`)
                + FfiConverterByteArray.allocationSize(value.`iv`)
                + FfiConverterUByte.allocationSize(value.`keyIndex`)
            )

    override fun write(value: EncryptedPayload, buf: ByteBuffer) {
        uniffi.livekit_common.FfiConverterByteArray.write(value.`payload`, buf)
        FfiConverterByteArray.write(value.`iv`, buf)
        FfiConverterUByte.write(value.`keyIndex`, buf)
    }
}
