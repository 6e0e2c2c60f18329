package dvr

import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer

/**
 * YUV share buffer backed by [pfd]; [buffer] holds one width x height YUV 4:2:0 frame.
 */
class YuvShareBuffer(
    @JvmField val pfd: ParcelFileDescriptor,
    @JvmField val size: Int,
    @JvmField val width: Int,
    @JvmField val height: Int
) {
    @JvmField val bytes: ByteArray = ByteArray(size)
    /**
     * 4:2:0 keeps a full-size luma plane plus two quarter-size chroma planes, so 1280x720 needs
     * 1,382,400 bytes.
     */
    @JvmField val buffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2)
    fun close() { runCatching { pfd.close() } }
}
