/*
 * Converts PolledIncomingDataStreamManager to and from a ByteBuffer as an
 * IncomingDataStreamManager followed by an IncomingStreamQueue, handing each field to that type's
 * own converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePolledIncomingDataStreamManager: FfiConverterRustBuffer<PolledIncomingDataStreamManager> {
    override fun read(buf: ByteBuffer): PolledIncomingDataStreamManager {
        // Read takes the manager before the stream queue, the same order that write uses, and
        // allocationSize is the sum of both parts.
        return PolledIncomingDataStreamManager(
            FfiConverterTypeIncomingDataStreamManager.read(buf),
            FfiConverterTypeIncomingStreamQueue.read(buf),
        )
    }

    override fun allocationSize(value: PolledIncomingDataStreamManager) = (
        FfiConverterTypeIncomingDataStreamManager.allocationSize(value.manager) +
        FfiConverterTypeIncomingStreamQueue.allocationSize(value.streams)
    )

    override fun write(value: PolledIncomingDataStreamManager, buf: ByteBuffer) {
        FfiConverterTypeIncomingDataStreamManager.write(value.manager, buf)
        FfiConverterTypeIncomingStreamQueue.write(value.streams, buf)
    }
}
