/*
 * Encodes a nullable EncryptionProvider as a presence byte, 0 or 1, followed when non-null by what
 * the imported uniffi.livekit_datatrack converter writes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.EncryptionProvider
import uniffi.livekit_datatrack.FfiConverterTypeEncryptionProvider

public object FfiConverterOptionalTypeEncryptionProvider: FfiConverterRustBuffer<EncryptionProvider?> {
    override fun read(buf: ByteBuffer): EncryptionProvider? {
        if (buf.get().toInt() == 0) {
            // Fields must be read in the order they were written, because the tag is consumed here
            // before the value is decoded.
            return null
        }
        return FfiConverterTypeEncryptionProvider.read(buf)
    }

    override fun allocationSize(value: EncryptionProvider?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeEncryptionProvider.allocationSize(value)
        }
    }

    override fun write(value: EncryptionProvider?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeEncryptionProvider.write(value, buf)
        }
    }
}
