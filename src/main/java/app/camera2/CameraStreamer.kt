package app.camera2

import android.content.Context
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.camera.DeviceHelper
import app.socket.SocketManager
import app.socket.SocketService
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.services.webrtc.CameraImageListener
import java.util.Base64

/**
 * Feeds H.264 units from decodeFrame into a decoder that renders 1280x720 frames into an
 * ImageReader, whose listener runs on a dedicated decoder thread.
 */
class CameraStreamer(private val context: Context) {


    companion object {
        private const val TAG = "CameraStreamService"

        val deviceHelper = DeviceHelper()

        @Volatile
        var instance: CameraStreamer? = null

        fun getInstance(context: Context): CameraStreamer = deviceHelper.getCameraStreamer(context)

        /**
         * One frame of the live view to the phone: the A8 is opened as camera_open's JPEG start
         * opens it, on the same queue, and streams until the first frame has gone out.
         */
        fun takeSnapshot(context: Context) {
            val streamer = getInstance(context)
            if (streamer.streaming) return
            val settings = CameraSettingsService.getInstance(context)
            SocketManager.getInstance(context).cameraExecutor.execute {
                if (streamer.streaming || !settings.ensureCamera("camera_snapshot", 400L, 12_000L, settings.sessionId)) return@execute
                settings.restorePreview()
                streamer.snapshotOnly = true
                streamer.startStreaming()
            }
        }
    }


    private var decoderThread: HandlerThread? = null
    @JvmField var streaming = false
    @JvmField var decoderHandler: Handler? = null
    var lastTimestamp = 0L
    @Volatile private var snapshotOnly = false
    private var imageReader: ImageReader? = null
    private var decoder: MediaCodec? = null

    // Socket client for sending frames
    private var socketClient: SocketManager? = null
    private var sessionInfo: SocketService? = null


    /**
     * Start preview streaming - continuously streams camera frames
     */
    fun startStreaming() {
        // Leave playback and return the camera to preview mode first
        PlaybackCamera.deviceHelper.getPlaybackCamera(context).switchToPreviewMode(false)

        streaming = true
        sessionInfo = SocketService.getInstance(context)
        socketClient = SocketManager.getInstance(context)

        // The decoder is built before the camera listener is installed, because decodeFrame drops
        // input while no decoder exists.
        setupDecoder()
        val uvcCamera = UvcCamera.f()
        UvcCamera.z = PreviewFrameListener(this)
        uvcCamera.m()
    }

    fun setupDecoder() {
        try {
            decoderThread = HandlerThread("CameraDecoderThread")
                .apply { start() }
            decoderHandler = Handler(decoderThread!!.looper)
            // Must match the 1280x720 in the decoder format below. The reader holds at most 2
            // images, so each image must be closed for rendering to continue.
            imageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)

            // Set listener to receive decoded frames
            imageReader?.setOnImageAvailableListener(
                CameraImageListener(this),
                decoderHandler
            )
            // Setup MediaCodec decoder
            val mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)

            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            decoder?.configure(mediaFormat, imageReader?.surface, null, 0)
            decoder?.start()

        } catch (e: Exception) {
            Log.e(TAG, " [STREAM] Error setting up MediaCodec decoder", e)
        }
    }

    /**
     * Decode H264 NAL Unit using MediaCodec
     * MediaCodec renders decoded frames to the ImageReader surface
     */
    fun decodeFrame(h264Data: ByteArray) {
        val decoder = this.decoder ?: return

        try {
            // Get input buffer for encoded data
            val inputBufferId = decoder.dequeueInputBuffer(-1)
            if (inputBufferId >= 0) {
                val inputBuffer = decoder.getInputBuffer(inputBufferId)
                inputBuffer?.let {
                    it.clear()
                    it.put(h264Data)
                    decoder.queueInputBuffer(inputBufferId, 0, h264Data.size, 0, 0)
                }
            }

            // Get decoded output - frames are automatically sent to ImageReader surface
            val bufferInfo = MediaCodec.BufferInfo()
            // A zero timeout drains only the outputs already ready. Negative results such as
            // try-again or format-changed end the loop, and later outputs are rendered on a later
            // call.
            var outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 0)
            while (outputBufferId >= 0) {
                // Release output buffer so decoded frame rendered to ImageReader surface
                decoder.releaseOutputBuffer(outputBufferId, true)
                outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 0)
            }
        } catch (e: IllegalStateException) {
            // IllegalStateException means the codec is in an unusable state, so it is discarded
            // and rebuilt rather than reused.
            Log.e(TAG, " [STREAM] MediaCodec IllegalStateException - recreating decoder", e)
            releaseDecoder()
            setupDecoder()
        } catch (e: Exception) {
            Log.e(TAG, " [STREAM] Error decoding H264 frame", e)
        }
    }

    fun releaseDecoder() {
        try {
            decoder?.stop()
            decoder?.release()
            decoder = null
        } catch (e: Exception) {
            Log.e(TAG, " [STREAM] Error releasing MediaCodec", e)
        }
    }

    /**
     * Send frame, Base64-encoded, via the socket client
     */
    fun sendFrame(jpegBytes: ByteArray) {
        try {
            // Frames are dropped silently until the socket and both ids are available.
            val socket = socketClient ?: return
            val deviceId = sessionInfo?.deviceId ?: return
            val tabletId = sessionInfo?.tabletId ?: return

            // java.util.Base64 exists only from API 26. NO_WRAP makes the older encoder give the
            // same single-line output.
            val base64Frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getEncoder().encodeToString(jpegBytes)
            } else {
                android.util.Base64.encodeToString(jpegBytes, android.util.Base64.NO_WRAP)
            }

            socket.sendCameraFrame(deviceId, tabletId, base64Frame)
            if (snapshotOnly) {
                snapshotOnly = false
                stopStreaming()
                // The A8 is given back when idle, as after a stop.
                CameraSettingsService.getInstance(context).scheduleDelayedRelease("camera_snapshot")
            }

        } catch (e: Exception) { 
            Log.e(TAG, " [STREAM] Error sending frame via socket", e)
        }
    }

    /**
     * Stop preview streaming and release all resources
     */
    fun stopStreaming() {
        // Makes a repeated stop a no-op.
        if (!streaming) {
            Log.w(TAG, " [STREAM] Not streaming, skipping")
            return
        }

        streaming = false

        UvcCamera.f()

        // Remove preview callback
        UvcCamera.z = null

        // Release MediaCodec decoder
        releaseDecoder()

        // Release ImageReader and stop decoder thread
        try {
            // The listener is detached before close so no callback reaches a closed reader.
            // quitSafely still runs messages already queued.
            imageReader?.setOnImageAvailableListener(null, null)
            imageReader?.close()
            imageReader = null
            decoderHandler = null
            decoderThread?.quitSafely()
            decoderThread = null
        } catch (e: Exception) {
            Log.e(TAG, " [STREAM] Error releasing ImageReader", e)
        }
    }



}
