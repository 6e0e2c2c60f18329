/*
 * Encodes RemoteDataTrackPipelineOptions as its single maxPartialFrames UInt, so read,
 * allocationSize and write all delegate to FfiConverterUInt.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackPipelineOptions :
    FfiConverterRustBuffer<RemoteDataTrackPipelineOptions> {
    /**
     * New fields must be read here in the order write emits them.
     */
    override fun read(buf: ByteBuffer): RemoteDataTrackPipelineOptions =
        RemoteDataTrackPipelineOptions(
            maxPartialFrames = FfiConverterUInt.read(buf),
        )

    override fun allocationSize(value: RemoteDataTrackPipelineOptions) =
        FfiConverterUInt.allocationSize(value.maxPartialFrames)

    override fun write(
        value: RemoteDataTrackPipelineOptions,
        buf: ByteBuffer,
    ) {
        FfiConverterUInt.write(value.maxPartialFrames, buf)
    }
}
