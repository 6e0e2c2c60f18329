/*
 * Converts PolledOutgoingDataStreamManager to and from a ByteBuffer as an
 * OutgoingDataStreamManager handle followed by an OutgoingPacketQueue handle, using each type's
 * own converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePolledOutgoingDataStreamManager: FfiConverterRustBuffer<PolledOutgoingDataStreamManager> {
    override fun read(buf: ByteBuffer): PolledOutgoingDataStreamManager {
        // Read takes the manager before the packet queue, as write does. Both converters write
        // 8-byte handles, so allocationSize always comes to 16.
        return PolledOutgoingDataStreamManager(
            FfiConverterTypeOutgoingDataStreamManager.read(buf),
            FfiConverterTypeOutgoingPacketQueue.read(buf),
        )
    }

    override fun allocationSize(value: PolledOutgoingDataStreamManager) = (
        FfiConverterTypeOutgoingDataStreamManager.allocationSize(value.manager) +
        FfiConverterTypeOutgoingPacketQueue.allocationSize(value.packets)
    )

    override fun write(value: PolledOutgoingDataStreamManager, buf: ByteBuffer) {
        FfiConverterTypeOutgoingDataStreamManager.write(value.manager, buf)
        FfiConverterTypeOutgoingPacketQueue.write(value.packets, buf)
    }
}
