/*
 * Converts LocalDataTrackManager objects to and from a 64-bit handle. lift builds a new wrapper
 * around whatever handle it is given, and read and write move the handle as an eight-byte long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLocalDataTrackManager: FfiConverter<LocalDataTrackManager, Long> {
    override fun lower(value: LocalDataTrackManager): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: LocalDataTrackManager): ULong = 8UL

    override fun lift(value: Long): LocalDataTrackManager {
        return LocalDataTrackManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun write(value: LocalDataTrackManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
