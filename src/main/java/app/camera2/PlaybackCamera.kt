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
import java.util.Base64

/**
 * Playback counterpart of the preview streamer. On API 33+ the decoder and reader are kept between
 * sessions; below that they are rebuilt for each start.
 */
class PlaybackCamera(val context: Context) {

    companion object {
        private const val TAG = "PlaybackCameraService"

        val deviceHelper = DeviceHelper()

        @Volatile
        var instance: PlaybackCamera? = null

        fun getInstance(context: Context): PlaybackCamera = deviceHelper.getPlaybackCamera(context)
    }

    /**
     * Set for the whole session and cleared on stop or failure. It is read across threads, and
     * waitForFirstFrame gives up as soon as it drops.
     */
    @Volatile
    @JvmField var playbackActive = false
    var currentFilename: String? = null
    private var decoderThread: HandlerThread? = null
    @JvmField var decoderHandler: Handler? = null
    private var imageReader: ImageReader? = null
    private var decoder: MediaCodec? = null

    @Volatile
    @JvmField var lastStartTime = 0L
    @Volatile @JvmField var firstFrameTime = 0L
    @Volatile @JvmField var callbackCount = 0
    @Volatile @JvmField var yuvSkipped = 0

    fun describeCounters(): String =
        "callbacks=$callbackCount, yuvSkipped=$yuvSkipped"

    /**
     * Unlike stopPlayback, this has no playbackActive guard, so it also runs when no session is active.
     */
    fun forceStop() {
        playbackActive = false

        val uvcCamera = UvcCamera.f()
        val settingsSvc = CameraSettingsService.getInstance(context)
        try {
            if (uvcCamera.c) {
                settingsSvc.toggleMode()
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error force stopping video", e)
        }

        try {
            UvcCamera.z = null
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error force removing callback", e)
        }

        clearListeners()
        currentFilename = null
    }

    private var sessionInfo: SocketService? = null
    private var socketClient: SocketManager? = null
    @JvmField var lastPlaybackTime = 0L

    /**
     * Start playback streaming with video file
     */
    fun startPlayback(filename: String) {
        // IMPORTANT: Get camera and settings service FIRST before setting any flags
        val uvcCamera = UvcCamera.f()

        // Returns before any state is changed, so a refused start leaves the previous session
        // fields intact.
        if (!uvcCamera.c) {
            Log.e(TAG, " [PLAYBACK] Camera not initialized, cannot start playback")
            return
        }

        val settingsSvc = CameraSettingsService.getInstance(context)

        // Set flags AFTER getting uvcCamera and settingsService
        playbackActive = true
        currentFilename = filename
        // Counters and timestamps are reset for each session so describeCounters and
        // waitForFirstFrame see only this session.
        firstFrameTime = 0L
        callbackCount = 0
        yuvSkipped = 0
        lastStartTime = System.currentTimeMillis()

        sessionInfo = SocketService.getInstance(context)
        socketClient = SocketManager.getInstance(context)
        // Android 13+: Re-use existing MediaCodec
        // Below Android 13: New MediaCodec for each time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && decoder != null && imageReader != null) {
            // Re-initialize streaming instead of creating new MediaCodec
            imageReader?.setOnImageAvailableListener(
                JpegConvertListener(this, 0),
                decoderHandler
            )
            // the codec is stopped (a second request may come while it still runs), then configured
            // and started again before it takes input
            decoder?.stop()
            decoder?.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), imageReader?.surface, null, 0)
            decoder?.start()
        } else {
            // Release any existing decoder and ImageReader, then create new ones
            if (decoder != null || imageReader != null) {
                // Releases the codec, closes the reader and quits the old thread so setupDecoder
                // starts from nothing.
                resetImageReader()
            }
            setupDecoder()
        }

        // IMPORTANT: Remove old callback first to avoid conflict
        try {
            UvcCamera.z = null
            Thread.sleep(100) // Wait for old callback to complete
        } catch (e: Exception) {
            Log.w(TAG, " [PLAYBACK] Error clearing old camera callback", e)
        }

        // Set callback to receive camera frames
        try {
            // Installed only after the decoder path is ready. If this fails, playbackActive is cleared
            // and the mode task is never submitted.
            UvcCamera.z = FrameCounterListener(this)
            uvcCamera.m()
            Thread.sleep(100) // Wait for new callback to be set
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error setting camera callback", e)
            playbackActive = false
            return
        }

        // Submit mode switch task to the settings executor and wait for its result
        val future = settingsSvc.cmdExecutor.submit(
            CameraModeTask(filename, settingsSvc)
        )

        // Blocks until the task finishes. The result must be a Pair whose first element is a
        // Boolean, otherwise the cast throws. An exception inside the task surfaces here as
        // ExecutionException.
        val success = (future.get() as Pair<*, *>).first as Boolean

        // Failure is signalled only by clearing playbackActive, which makes a later stopPlayback skip
        // and waitForFirstFrame return false.
        if (!success) {
            Log.e(TAG, " [PLAYBACK]  Failed to start video playback")
            playbackActive = false
        }
    }

    /**
     * Feed an H264 frame to the decoder; decoded output is rendered to the ImageReader surface.
     */
    fun decodeFrame(h264Data: ByteArray) {
        val decoder = this.decoder ?: return

        try {
            // Waits without limit for an input buffer. The draining below is the same as in the
            // preview streamer.
            val inputBufferId = decoder.dequeueInputBuffer(-1)
            if (inputBufferId >= 0) {
                val inputBuffer = decoder.getInputBuffer(inputBufferId)
                inputBuffer?.let {
                    it.clear()
                    it.put(h264Data)
                    decoder.queueInputBuffer(inputBufferId, 0, h264Data.size, 0, 0)
                }
            }

            val bufferInfo = MediaCodec.BufferInfo()
            var outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 0)
            while (outputBufferId >= 0) {
                decoder.releaseOutputBuffer(outputBufferId, true)
                outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 0)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, " [PLAYBACK] MediaCodec IllegalStateException - recreating decoder", e)
            resetImageReader()
            setupDecoder()
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error decoding H264 frame", e)
        }
    }

    /**
     * The listener is detached before the codec is stopped or released, so no frame reaches
     * JpegConvertListener during teardown.
     */
    fun clearListeners() {
        try {
            imageReader?.setOnImageAvailableListener(null, null)
        } catch (e: Exception) {
            Log.w(TAG, " [PLAYBACK] Error clearing ImageReader listener: ${e.message}")
        }

        // Android 13+: Stop decoder but do NOT release, keep MediaCodec for next resume
        // Below Android 13: Release MediaCodec and ImageReader
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                decoder?.stop()
            } catch (e: Exception) {
                Log.w(TAG, " [PLAYBACK] MediaCodec already stopped or error: ${e.message}")
            }
        } else {
            resetImageReader()
        }
    }

    fun stopPlayback() {
        if (!playbackActive) {
            Log.w(TAG, " [PLAYBACK] Not streaming, skipping")
            return
        }

        playbackActive = false

        val uvcCamera = UvcCamera.f()
        val settingsSvc = CameraSettingsService.getInstance(context)

        // Stop playback
        try {
            if (uvcCamera.c) {
                settingsSvc.toggleMode()
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error stopping video", e)
        }

        // Remove preview callback
        try {
            UvcCamera.z = null
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error removing callback", e)
        }

        // Clear listeners / MediaCodec state
        clearListeners()
        currentFilename = null
    }
    
    /**
     * Pass true when the caller has already switched modes; toggleMode and queryMode are then both
     * skipped. The playbackActive flag is left unchanged.
     */
    fun switchToPreviewMode(skipSettingsSwitch: Boolean) {
        val uvcCamera = UvcCamera.f()
        val settingsSvc = CameraSettingsService.getInstance(context)

        // Stop playback unless the caller has already switched the settings
        if (!skipSettingsSwitch) {
            try {
                if (uvcCamera.c) {
                    settingsSvc.toggleMode()
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                Log.e(TAG, " [PLAYBACK] Error stopping video", e)
            }
        }

        // Remove callback
        try {
            UvcCamera.z = null
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error removing callback", e)
        }

        // Clear listeners (no MediaCodec release on API 33+, keep decoder for next resume)
        clearListeners()

        if (!skipSettingsSwitch) {
            try {
                settingsSvc.queryMode()
            } catch (e: Exception) {
                Log.w(TAG, " [PLAYBACK] switchToPreviewMode skipped/failed: ${e.message}")
            }
        }

        currentFilename = null
    }

    fun setupDecoder() {
        try {
            decoderThread = HandlerThread("PlaybackDecoderThread")
                .apply { start() }
            decoderHandler = Handler(decoderThread!!.looper)
            imageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)

            // Set listener to receive decoded frames
            imageReader?.setOnImageAvailableListener(
                JpegConvertListener(this, 1), // this = PlaybackCamera instance
                decoderHandler
            )
            // Setup MediaCodec decoder
            val mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)

            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            decoder?.configure(mediaFormat, imageReader?.surface, null, 0)
            decoder?.start()

        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error setting up MediaCodec decoder", e)
        }
    }

    /**
     * currentFilename goes out with each frame and is null once the session has ended.
     */
    fun sendFrame(jpegBytes: ByteArray) {
        try {
            val socket = socketClient ?: return
            val deviceId = sessionInfo?.deviceId ?: return
            val tabletId = sessionInfo?.tabletId ?: return

            val base64Frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getEncoder().encodeToString(jpegBytes)
            } else {
                android.util.Base64.encodeToString(jpegBytes, android.util.Base64.NO_WRAP)
            }

            socket.sendPlaybackFrame(deviceId, tabletId, base64Frame, currentFilename)

        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error sending frame via socket", e)
        }
    }

    fun releaseDecoder() {
        try {
            decoder?.stop()
            decoder?.release()
            decoder = null
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error releasing MediaCodec", e)
        }
    }

    /**
     * Release MediaCodec, then ImageReader and decoderThread
     */
    fun resetImageReader() {
        // The codec is released first so it is no longer rendering into the surface of the reader
        // being closed.
        releaseDecoder()
        try {
            imageReader?.setOnImageAvailableListener(null, null)
            imageReader?.close()
            imageReader = null
            decoderHandler = null
            decoderThread?.quitSafely()
            decoderThread = null
        } catch (e: Exception) {
            Log.e(TAG, " [PLAYBACK] Error releasing ImageReader", e)
        }
    }

    /**
     * Block until firstFrameTime > 0 or timeout. Returns true if a frame arrived in time.
     * Polls with Thread.sleep.
     */
    fun waitForFirstFrame(timeoutMs: Long): Boolean {
        // Uses wall-clock time. For example, timeoutMs = 2000 gives about 40 polls at 50 ms.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!playbackActive) return false
            if (firstFrameTime > 0L) return true
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so callers up the stack still see the interrupt.
                Thread.currentThread().interrupt()
                return false
            }
        }
        // A last check catches a frame that arrived during the final sleep.
        return firstFrameTime > 0L
    }

    fun resumePlayback() {
        if (!playbackActive) {
            Log.w(TAG, " [PLAYBACK] Not streaming, cannot resume")
            return
        }

        val settingsSvc = CameraSettingsService.getInstance(context)

        // Reset lastStartTime, then submit the resume task and wait for it
        lastStartTime = System.currentTimeMillis()
        // Blocks the caller until the task completes. The Boolean result is cast but ignored, so a
        // non-Boolean result throws.
        val future = settingsSvc.cmdExecutor.submit(
            PlaybackControlTask(1)
        )
        future.get() as Boolean
    }
}
