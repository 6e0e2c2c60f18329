/*
 * Encodes HttpMethod as a 4-byte int equal to its ordinal plus one, so the first constant is
 * written as 1. read subtracts one and indexes values().
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeHttpMethod : FfiConverterRustBuffer<HttpMethod> {
    override fun read(buf: ByteBuffer) = try {
        HttpMethod.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: HttpMethod) = 4UL

    override fun write(value: HttpMethod, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
