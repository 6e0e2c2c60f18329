/*
 * Passes ULong across the FFI as a signed Long by reinterpreting the same 64 bits in each
 * direction.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        // The bits are kept as they are, so -1L lifts to ULong.MAX_VALUE and lowers back to -1L.
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
