/*
 * Maps a LocalDataTrack to its 64-bit handle and back. read and write store that handle as one
 * eight-byte long, which matches the 8 that allocationSize reports.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLocalDataTrack: FfiConverter<LocalDataTrack, Long> {
    override fun lower(value: LocalDataTrack): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: LocalDataTrack): ULong = 8UL

    override fun lift(value: Long): LocalDataTrack {
        return LocalDataTrack(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun write(value: LocalDataTrack, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
