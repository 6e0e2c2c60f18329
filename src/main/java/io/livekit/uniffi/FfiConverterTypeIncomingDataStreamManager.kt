/*
 * Moves IncomingDataStreamManager objects across the boundary as Long handles, each taking a fixed
 * 8 bytes in a buffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeIncomingDataStreamManager: FfiConverter<IncomingDataStreamManager, Long> {
    override fun lift(value: Long): IncomingDataStreamManager {
        return IncomingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): IncomingDataStreamManager {
        return lift(buf.getLong())
    }

    /**
     * Passes on the handle returned by uniffiCloneHandle, which write then stores with putLong.
     */
    override fun lower(value: IncomingDataStreamManager): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: IncomingDataStreamManager) = 8UL

    override fun write(value: IncomingDataStreamManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
