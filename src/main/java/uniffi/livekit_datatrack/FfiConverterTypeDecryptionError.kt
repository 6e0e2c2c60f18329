/*
 * Converts DecryptionException, whose only variant is Failed, to and from a byte buffer under tag
 * 1.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDecryptionError : FfiConverterRustBuffer<DecryptionException> {
    override fun read(buf: ByteBuffer): DecryptionException {

        // Any tag other than 1 throws, and for tag 1 the string that follows the tag becomes the
        // Failed exception.
        return when(buf.getInt()) {
            1 -> DecryptionException.Failed(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DecryptionException): ULong {
        return 4UL
    }

    override fun write(value: DecryptionException, buf: ByteBuffer) {
        when (value) {
            is DecryptionException.Failed -> {
                buf.putInt(1)
                Unit
            }
        }
    }

}
