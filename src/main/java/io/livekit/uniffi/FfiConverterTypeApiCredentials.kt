/*
 * Encodes ApiCredentials as two consecutive length-prefixed strings, key then secret. read passes
 * the two decoded strings positionally to the ApiCredentials constructor in that same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeApiCredentials: FfiConverterRustBuffer<ApiCredentials> {
    override fun read(buf: ByteBuffer): ApiCredentials {
        return ApiCredentials(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ApiCredentials) = (
            FfiConverterString.allocationSize(value.key) +
            FfiConverterString.allocationSize(value.secret)
    )

    override fun write(value: ApiCredentials, buf: ByteBuffer) {
            FfiConverterString.write(value.key, buf)
            FfiConverterString.write(value.secret, buf)
    }
}
