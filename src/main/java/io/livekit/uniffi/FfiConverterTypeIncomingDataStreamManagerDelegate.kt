/*
 * Turns an IncomingDataStreamManagerDelegate into a 64-bit handle and back, either passed directly
 * or stored as eight bytes in a ByteBuffer. A Rust-backed Impl object supplies its own handle. Any
 * other implementation is stored in handleMap, and the key that insert returns becomes its handle.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeIncomingDataStreamManagerDelegate: FfiConverter<IncomingDataStreamManagerDelegate, Long> {
    override fun lower(value: IncomingDataStreamManagerDelegate): Long {
        if (value is IncomingDataStreamManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun allocationSize(value: IncomingDataStreamManagerDelegate): ULong = 8UL

    // Handles with the lowest bit clear come from Rust; the others are foreign callbacks in the handle map.
    override fun lift(value: Long): IncomingDataStreamManagerDelegate {
        // For example, handle 6 has bit 0 clear and is wrapped in a new Impl, while handle 7 is
        // taken out of handleMap and returned.
        return if ((value and 1L) == 0L) {
            IncomingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun write(value: IncomingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
    internal val handleMap = UniffiHandleMap<IncomingDataStreamManagerDelegate>()

}
