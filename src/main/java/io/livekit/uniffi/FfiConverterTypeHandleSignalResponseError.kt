/*
 * Decodes and encodes HandleSignalResponseException variants by a 4-byte tag from 1 to 4. read
 * picks the variant from the tag and then reads one string for its payload, while write emits just
 * the tag, matching the 4 bytes allocationSize reports.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeHandleSignalResponseError : FfiConverterRustBuffer<HandleSignalResponseException> {
    override fun read(buf: ByteBuffer): HandleSignalResponseException {
        
            // Example: tag 3 yields UnsupportedType built from the string that follows it. Any tag
            // outside 1 to 4 throws before anything more is read.
            return when(buf.getInt()) {
            1 -> HandleSignalResponseException.Decode(
                FfiConverterString.read(buf)
                )
            2 -> HandleSignalResponseException.EmptyMessage(
                FfiConverterString.read(buf)
                )
            3 -> HandleSignalResponseException.UnsupportedType(
                FfiConverterString.read(buf)
                )
            4 -> HandleSignalResponseException.Internal(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        
        }
    }

    override fun allocationSize(value: HandleSignalResponseException): ULong {
        return 4UL
    }

    override fun write(value: HandleSignalResponseException, buf: ByteBuffer) {
        // Each branch writes the tag that read maps back to that same variant, so the numbers in
        // the two methods must stay in step.
        when(value) {
            is HandleSignalResponseException.Decode -> {
                buf.putInt(1)
                Unit
            }
            is HandleSignalResponseException.EmptyMessage -> {
                buf.putInt(2)
                Unit
            }
            is HandleSignalResponseException.UnsupportedType -> {
                buf.putInt(3)
                Unit
            }
            is HandleSignalResponseException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
