/*
 * Samples one camera frame for a waiting thread: each image bumps the shared counter, the eighth
 * is downsampled into frameData, and the latch is then released.
 */
package app.camera

import android.media.ImageReader
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

class FrameCaptureListener(
    router: CvbsCameraRouter,
    val frameCounter: Ref.IntRef,
    val latch: CountDownLatch,
    val frameData: Ref.ObjectRef<FloatArray?>,
) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(p1: ImageReader) {
        // A failed acquire becomes null, so that frame is skipped and not counted.
        val image = runCatching { p1.acquireLatestImage() }.getOrNull()
    if (image != null) {
        try {
        // only the 8th frame is sampled, into a 576-cell grid from the first plane
        frameCounter.element++
        if (frameCounter.element == 8 && latch.count > 0) {
        val plane = image.getPlanes()[0]
        val buffer = plane.getBuffer()
        val rowStride = plane.getRowStride()
        val pixelStride = plane.getPixelStride()
        val w = image.getWidth()
        val h = image.getHeight()
        val out = FloatArray(576)
        CameraUtils.downsampleGrid(buffer, rowStride, pixelStride, w, h, out)
        // Set before countDown, so the thread released from await reads the filled grid.
        frameData.element = out
        latch.countDown()
        }
        } finally {
        // Runs on every path, so the image goes back to the reader.
        image.close()
        }
    }
        }
}
