/*
 * Encodes PacketDeliveryException as a 4-byte variant tag followed by that variant's fields.
 * Failed is tag 1, followed by its reason string.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePacketDeliveryError : FfiConverterRustBuffer<PacketDeliveryException> {
    override fun read(buf: ByteBuffer): PacketDeliveryException {
            
            // Any tag other than 1 is rejected with a RuntimeException, because Failed is the only
            // variant that read decodes.
            return when(buf.getInt()) {
            1 -> PacketDeliveryException.Failed(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: PacketDeliveryException): ULong {
        // The size is the 4-byte tag plus the encoded reason, which matches exactly what write
        // puts into the buffer.
        return when(value) {
            is PacketDeliveryException.Failed -> (
                4UL + FfiConverterString.allocationSize(value.reason)
            )
        }
    }

    override fun write(value: PacketDeliveryException, buf: ByteBuffer) {
        when(value) {
            is PacketDeliveryException.Failed -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
