package com.soldeno.remote.tablet.services.webrtc

import android.media.Image
import android.media.ImageReader
import android.util.Log
import app.camera.CameraUtils
import app.camera2.CameraStreamer
import dvr.UsbDvrCapture

/**
 * Listener for decoder ImageReaders. For the A8 preview [CameraStreamer] it converts the newest
 * decoded image to JPEG at quality 60 and sends it, at most one per 125 ms (as PlaybackCamera's
 * listener does). For the A6 [UsbDvrCapture] it hands the newest image to the capture's sink.
 * Every acquired image is closed here.
 */
class CameraImageListener private constructor(
    private val streamer: CameraStreamer?,
    private val sink: ((Image) -> Unit)?,
) : ImageReader.OnImageAvailableListener {

    constructor(streamer: CameraStreamer) : this(streamer, null)

    constructor(owner: UsbDvrCapture, sink: (Image) -> Unit) : this(null, sink)

    override fun onImageAvailable(reader: ImageReader) {
        // acquireLatestImage discards older queued images, so only the newest one is handled.
        val image = reader.acquireLatestImage() ?: return
        try {
            sink?.invoke(image)
            streamer?.let { sendJpeg(it, image) }
        } catch (e: Exception) {
            Log.e(TAG, " [STREAM] Error processing decoded image", e)
        } finally {
            image.close()
        }
    }

    private fun sendJpeg(streamer: CameraStreamer, image: Image) {
        val now = System.currentTimeMillis()
        if (now - streamer.lastTimestamp < FRAME_INTERVAL_MS) return
        // Updated before conversion, so a failed conversion still starts a new window.
        streamer.lastTimestamp = now
        val jpeg = CameraUtils.imageToJpeg(image, JPEG_QUALITY) ?: return
        streamer.sendFrame(jpeg)
    }

    private companion object {
        const val TAG = "CameraImageListener"
        const val FRAME_INTERVAL_MS = 125L
        const val JPEG_QUALITY = 60
    }
}
