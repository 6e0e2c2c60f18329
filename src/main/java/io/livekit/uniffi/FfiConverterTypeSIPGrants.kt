/*
 * Serializes SipGrants to and from a byte buffer as two booleans, admin then call; read, write and
 * allocationSize must keep that same order, because the bytes carry no field names.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeSIPGrants : FfiConverterRustBuffer<SipGrants> {
    override fun read(buf: ByteBuffer): SipGrants {
        return SipGrants(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: SipGrants): ULong =
        FfiConverterBoolean.allocationSize(value.admin) +
                FfiConverterBoolean.allocationSize(value.call)

    override fun write(
        value: SipGrants,
        buf: ByteBuffer,
    ) {
        FfiConverterBoolean.write(value.admin, buf)
        FfiConverterBoolean.write(value.call, buf)
    }
}
