/*
 * Encodes DataTrackSubscribeOptions as its single unsigned-int bufferSize field, so read, write
 * and allocationSize each delegate straight to FfiConverterUInt.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeDataTrackSubscribeOptions: FfiConverterRustBuffer<DataTrackSubscribeOptions> {
    override fun read(buf: ByteBuffer): DataTrackSubscribeOptions {
        return DataTrackSubscribeOptions(
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackSubscribeOptions) = (
            FfiConverterUInt.allocationSize(value.bufferSize)
            )

    override fun write(value: DataTrackSubscribeOptions, buf: ByteBuffer) {
            FfiConverterUInt.write(value.bufferSize, buf)
    }
}
