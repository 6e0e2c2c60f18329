/*
 * Turns decoded video frames into I420 buffers, each holding one quadrant of the frame, picked by
 * camIndex on a 2x2 grid. drainDecoder pulls every ready output image and copies the quadrant's Y,
 * U and V planes into one reused direct buffer. It then hands that buffer to onFrame and counts
 * the frame in framesDecoded. stop() closes the socket and waits for the reader thread.
 */
package app.obralin

import android.media.Image
import android.media.MediaCodec
import java.net.Socket
import java.nio.ByteBuffer

/**
 * Giải mã luồng RTSP cục bộ bằng MediaCodec và cắt một góc phần tư của khung hình
 * (chọn theo camIndex, lưới 2x2) thành I420.
 */
class RtspFrameReader(
    @Volatile var camIndex: Int,
    val onFrame: (ByteBuffer, Int, Int) -> Unit,
    val onLost: (String) -> Unit,
) {
    companion object {
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }

    @Volatile var running = false
    @Volatile var socket: Socket? = null
    var readerThread: Thread? = null
    @Volatile var framesDecoded: Long = 0

    var outBuffer: ByteBuffer? = null
    val bufferInfo = MediaCodec.BufferInfo()
    val rowBuffer = ByteArray(4096)

    /**
     * Copies a w-by-h block starting at (x, y) row by row, keeping every pixelStride-th byte.
     * Reading (w - 1) * pixelStride + 1 bytes avoids running past the end of the last row. For
     * example, w = 4 with pixelStride 2 reads 7 bytes and keeps offsets 0, 2, 4 and 6. That length
     * must fit in the 4096-byte rowBuffer.
     */
    fun copyPlane(
        plane: Image.Plane,
        x: Int, y: Int, w: Int, h: Int,
        out: ByteBuffer,
    ) {
        val buf = plane.buffer
        val pixelStride = plane.pixelStride
        val srcLen = (w - 1) * pixelStride + 1
        for (row in 0 until h) {
            buf.position(x * pixelStride + plane.rowStride * (y + row))
            val readLen = minOf(srcLen, buf.remaining())
            buf.get(rowBuffer, 0, readLen)
            if (pixelStride == 1) {
                out.put(rowBuffer, 0, w)
            } else {
                for (col in 0 until w) {
                    out.put(rowBuffer[col * pixelStride])
                }
            }
        }
    }

    fun drainDecoder(decoder: MediaCodec) {
        while (true) {
            // A zero timeout means the loop only empties output that is already ready; any
            // negative result ends it.
            val idx = decoder.dequeueOutputBuffer(bufferInfo, 0)
            if (idx < 0) break
            val image = decoder.getOutputImage(idx)
            if (image != null) {
                // Kích thước một góc phần tư, làm chẵn
                val crop = image.cropRect
                // Half the crop, rounded down to even. A 1920x1080 crop gives 960x540 and a
                // required size of 960 * 540 * 3 / 2 = 777600 bytes.
                val w = (crop.width() / 2) and 1.inv()
                val h = (crop.height() / 2) and 1.inv()

                val index = camIndex
                // Index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
                val cropX = crop.left + (crop.width() / 2) * (index % 2)
                val cropY = crop.top + (crop.height() / 2) * (index / 2)

                val requiredSize = w * h * 3 / 2

                // Tái sử dụng buffer staging
                var ob = outBuffer
                // The same buffer is refilled for every frame, so onFrame must finish with it
                // before it returns.
                if (ob == null || ob.capacity() != requiredSize) {
                    ob = ByteBuffer.allocateDirect(requiredSize)
                    outBuffer = ob
                }
                ob.clear()

                // Y plane
                copyPlane(image.planes[0], cropX, cropY, w, h, ob)
                // U plane
                copyPlane(image.planes[1], cropX / 2, cropY / 2, w / 2, h / 2, ob)
                // V plane
                copyPlane(image.planes[2], cropX / 2, cropY / 2, w / 2, h / 2, ob)

                ob.flip()
                onFrame(ob, w, h)
                framesDecoded++
                image.close()
            }
            decoder.releaseOutputBuffer(idx, false)
        }
    }

    fun stop() {
        // Repeated calls do nothing. The socket is closed before the join, which waits at most 2
        // seconds.
        if (!running) return
        running = false
        runCatching { socket?.close() }
        readerThread?.join(2000)
        readerThread = null
    }
}
