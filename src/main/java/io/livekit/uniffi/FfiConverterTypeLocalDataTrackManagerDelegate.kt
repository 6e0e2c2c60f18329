/*
 * Turns a LocalDataTrackManagerDelegate into a 64-bit handle and back, either directly or as eight
 * bytes in a ByteBuffer. A LocalDataTrackManagerDelegateImpl supplies its own handle, and any
 * other implementation is kept in handleMap under the key that insert returns.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLocalDataTrackManagerDelegate: FfiConverter<LocalDataTrackManagerDelegate, Long> {
    override fun lower(value: LocalDataTrackManagerDelegate): Long {
        if (value is LocalDataTrackManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun allocationSize(value: LocalDataTrackManagerDelegate): ULong = 8UL

    // Handles with the lowest bit clear come from Rust; the others are foreign callbacks in the handle map.
    override fun lift(value: Long): LocalDataTrackManagerDelegate {
        // So handle 4 yields a new Impl, while handle 5 is looked up in handleMap and removed from
        // it.
        return if ((value and 1L) == 0L) {
            LocalDataTrackManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun write(value: LocalDataTrackManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
    internal val handleMap = UniffiHandleMap<LocalDataTrackManagerDelegate>()

}
