/*
 * Wraps the service's I420 scaling method as a six-argument function value and forwards each call
 * to it unchanged.
 */
package com.soldeno.remote.tablet.services.webrtc

import java.nio.ByteBuffer

import livekit.org.webrtc.JavaI420Buffer

internal class I420BufferScaler(
    private val service: WebRTCCameraService,
) : (ByteBuffer, Int, Int, JavaI420Buffer, Int, Int) -> Unit {
    override fun invoke(
        src: ByteBuffer,
        srcWidth: Int,
        srcHeight: Int,
        dst: JavaI420Buffer,
        dstWidth: Int,
        dstHeight: Int,
    ) {
        // The arguments keep the function type's order: the source buffer and its size, then the
        // destination buffer and its size.
        service.scaleI420Buffer(src, srcWidth, srcHeight, dst, dstWidth, dstHeight)
    }
}
