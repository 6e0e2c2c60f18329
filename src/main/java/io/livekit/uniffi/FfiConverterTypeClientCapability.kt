/*
 * Maps ClientCapability to a four-byte Int equal to its ordinal plus one, and back.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeClientCapability: FfiConverterRustBuffer<ClientCapability> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 selects the first constant; 0 or a value past the last constant is out of
        // range and is rethrown as a RuntimeException.
        ClientCapability.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ClientCapability) = 4UL

    override fun write(value: ClientCapability, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
