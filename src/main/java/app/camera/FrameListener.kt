package app.camera

import android.media.Image
import android.media.ImageReader
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Consumes each frame from the streaming reader: counts/discards the leading
 * black frames, runs the signal detector, updates the reference signature,
 * packs planar YUV420 into the reusable buffer and forwards the result.
 */
internal class FrameListener(
    private val owner: Camera2Source,
    private val tmpBuffer: ByteBuffer,
) : ImageReader.OnImageAvailableListener {

    override fun onImageAvailable(reader: ImageReader) {
        val image: Image = try {
            // Older queued images are dropped. A failure to acquire counts the same as no image.
            reader.acquireLatestImage()
        } catch (t: Throwable) {
            null
        } ?: return

        try {
            if (owner.stopping) return

            val yAvg = CameraUtils.averagePlaneBrightness(image, 1)
            val uAvg = CameraUtils.averagePlaneBrightness(image, 2)
            // Dark frame: Y and U averages both under 80 and within 8 of each other. Up to 50 in a
            // row are dropped. Any other frame resets the count.
            if (yAvg < 80 && uAvg < 80 &&
                abs(yAvg - uAvg) <= 8
            ) {
                owner.darkFrameCount++
                if (owner.darkFrameCount <= 50) return  // black frame, skip
            } else {
                owner.darkFrameCount = 0
            }

            // A frame consumed by the detector is not forwarded; finally still closes it.
            if (owner.detectSignal(image)) return

            // Downsample the Y plane into the signature buffer.
            val yPlane = image.planes[0]
            val yBuf = yPlane.buffer
            CameraUtils.downsampleGrid(
                yBuf,
                yPlane.rowStride,
                yPlane.pixelStride,
                image.width,
                image.height,
                owner.signatureBuffer
            )

            // Mark the source as streaming once the signature shows enough variation.
            if (!owner.streaming) {
                val sum = owner.signatureBuffer.average()
                var variance = 0.0
                for (value in owner.signatureBuffer) variance += (value - sum) * (value - sum)
                val std = sqrt(variance / owner.signatureBuffer.size)
                // Written as !(std < 4.0) so a NaN std also starts streaming. Once set, it is not
                // rechecked.
                if (!(std < 4.0)) owner.streaming = true
            }

            // Copy the signature as reference.
            val reference = owner.referenceSignature ?: FloatArray(576)
            owner.signatureBuffer.copyInto(reference)
            owner.referenceSignature = reference

            CameraUtils.packYuv420(
                image.planes[0].buffer, image.width,
                image.planes[1].buffer, image.height,
                image.planes[2].buffer, image.planes[0].rowStride,
                tmpBuffer, image.planes[1].rowStride, image.planes[1].pixelStride
            )
            // tmpBuffer is shared across frames and is overwritten by the next one.
            owner.onFrame(tmpBuffer, image.width, image.height)
            owner.framesForwarded++
        } catch (e: Exception) {
            Log.e("UvxCamera2", "Frame conversion failed", e)
        } finally {
            // Returns the image to the reader on every path, including the early returns.
            image.close()
        }
    }
}
