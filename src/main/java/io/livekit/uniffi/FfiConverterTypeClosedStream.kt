/*
 * Writes a ClosedStream as its streamId string followed by its identity string, reads them back in
 * that order, and sizes the buffer as the sum of both string encodings.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeClosedStream: FfiConverterRustBuffer<ClosedStream> {
    override fun read(buf: ByteBuffer): ClosedStream {
        return ClosedStream(
            streamId = FfiConverterString.read(buf),
            identity = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ClosedStream) = (
            FfiConverterString.allocationSize(value.streamId) +
            FfiConverterString.allocationSize(value.identity)
    )

    override fun write(value: ClosedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.streamId, buf)
        FfiConverterString.write(value.identity, buf)
    }
}
