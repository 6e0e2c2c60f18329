/*
 * Lets a nullable DecryptionProvider, whose own converter lives in uniffi.livekit_datatrack,
 * travel through a RustBuffer as a tag byte plus an optional payload.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.DecryptionProvider
import uniffi.livekit_datatrack.FfiConverterTypeDecryptionProvider

public object FfiConverterOptionalTypeDecryptionProvider: FfiConverterRustBuffer<DecryptionProvider?> {
    override fun read(buf: ByteBuffer): DecryptionProvider? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDecryptionProvider.read(buf)
    }

    override fun allocationSize(value: DecryptionProvider?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, if the inner converter reports 8 bytes, a present provider takes 9.
            return 1UL + FfiConverterTypeDecryptionProvider.allocationSize(value)
        }
    }

    override fun write(value: DecryptionProvider?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Writing 1 is one of the nonzero values that read accepts as present.
            buf.put(1)
            FfiConverterTypeDecryptionProvider.write(value, buf)
        }
    }
}
