package app.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.abs

private const val TAG = "UvxCamera2"

/**
 * Captures one camera through Camera2 and pushes its frames as I420 into [onFrame]
 * (on the camera worker thread).
 */
class Camera2Source(
    context: Context,
    val cameraId: String,
    val onFrame: (buf: ByteBuffer, w: Int, h: Int) -> Unit,
    val onLost: (String) -> Unit,
) {
    /**
     * Only the application context is kept, so holding this source does not pin an activity.
     */
    val appContext = context.applicationContext
    val cameraManager = appContext.getSystemService(CameraManager::class.java)!!
    var workerThread: HandlerThread? = null
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    var frameReader: ImageReader? = null
    var auxReader: ImageReader? = null

    @Volatile
    var streaming = false

    /** Scratch buffer for the 6 x 96 grid signature of the current frame. */
    val signatureBuffer = FloatArray(576)

    var lastSignature: FloatArray? = null

    /** Signature the current frame is compared against in [detectSignal]; null = no comparison. */
    var referenceSignature: FloatArray? = null

    @Volatile
    var stopping = false

    /** elapsedRealtime in ms at which detection was armed; 0 = disabled. */
    @Volatile
    var detectStartMs = 0L

    /** Consecutive frames without a marker; three in a row disarm detection. */
    var missCount = 0

    /** Output size chosen by [start]. */
    var frameSize: Size? = null

    /** Reset to 0 by [start]. */
    @Volatile
    var framesForwarded = 0L

    var darkFrameCount = 0

    /**
     * Returns true while the detection armed through [detectStartMs] still sees its marker:
     * a band of at most four bright-centred rows framed by dark rows, a dark band of about
     * 30/720 of the frame height, or a grid block close to [referenceSignature].
     * Detection disarms itself 1.5 s after arming or after three misses in a row.
     */
    fun detectSignal(image: Image): Boolean {
        // Read once because another thread may clear or re-arm detectStartMs during this call.
        val armedAt = detectStartMs
        if (armedAt == 0L) return false
        val nowMs = SystemClock.elapsedRealtime()
        // A timestamp more than a second off is treated as "just now".
        val imageMs = (image.timestamp / 1_000_000L).let { t ->
            if (abs(nowMs - t) < 1_000L) t else nowMs - 50L
        }
        // Frames captured before arming can still be in flight.
        if (imageMs < armedAt) return false
        // Past the 1.5 s window the detector disarms and drops its reference, so later frames
        // return false until it is re-armed.
        if (nowMs - armedAt > 1_500L) {
            detectStartMs = 0L
            referenceSignature = null
            missCount = 0
            return false
        }
        // Grace period right after arming.
        if (imageMs - armedAt < 50L) return true
        val plane = image.planes[0]
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val w = image.width
        val h = image.height
        if (w >= 32 && h >= 60) {
            // Each row is classified from 32 luma samples across its width:
            // 1 = almost all dark, 2 = bright centre with dark edges, 0 = anything else.
            val columnMasks = IntArray(h)
            for (row in 0 until h) {
                val rowOffset = row * rowStride
                var brightBlocks = 0
                var darkBlocks = 0
                var edgeDarkBlocks = 0
                for (bx in 0 until 32) {
                    // Samples the centre of each of 32 equal-width columns. For w = 1280, bx = 0
                    // gives x = 20 and bx = 31 gives x = 1260.
                    val sampleX = (bx * 2 + 1) * w / 64
                    // The byte sits at x * pixelStride + row * rowStride. Masking with 0xFF reads
                    // the signed byte as 0..255.
                    val value = buf.get(sampleX * pixelStride + rowOffset).toInt() and 0xFF
                    if (value < 40) darkBlocks++
                    if (bx in 9..17 && value > 90) brightBlocks++
                    if ((bx < 2 || bx >= 27) && value < 40) edgeDarkBlocks++
                }
                columnMasks[row] = when {
                    // Dark means at least 28 of 32 samples below 40. Bright centre needs 7 of the
                    // 9 samples in columns 9..17 above 90, plus 5 of the 7 edge samples below 40.
                    darkBlocks >= 28 -> 1
                    brightBlocks >= 7 && edgeDarkBlocks >= 5 -> 2
                    else -> 0
                }
            }

            // A band of at most four bright rows with dark rows within three rows on each side
            // (or the frame edge) counts, unless it spans the whole frame.
            var start = 0
            while (start < h) {
                if (columnMasks[start] != 2) {
                    start++
                    continue
                }
                var end = start
                while (end < h && columnMasks[end] == 2) end++
                val thickness = end - start
                val hasTransitionEvidence =
                    (start == 0 || (1..3).any { d -> start - d >= 0 && columnMasks[start - d] == 1 }) &&
                        (end - 1 == h - 1 || (1..3).any { d -> end - 1 + d < h && columnMasks[end - 1 + d] == 1 })
                // A band covering the whole frame is rejected, because then no dark rows can frame
                // it.
                if (thickness <= 4 && hasTransitionEvidence && !(start == 0 && end - 1 == h - 1)) {
                    missCount = 0
                    return true
                }
                start = end
            }

            // A dark band (gaps of up to four rows allowed, at least 80 % dark rows) of the
            // expected height counts; at the frame edge it may be cut down to a third.
            val minimumRun = (h * 30 + 360) / 720
            var pos = 0
            while (pos < h) {
                if (columnMasks[pos] != 1) {
                    pos++
                    continue
                }
                val runStart = pos
                var runEnd = pos
                var lastDark = pos
                var gap = 0
                var darkRows = 0
                // Five non-dark rows in a row end the run. Rows after lastDark do not count toward
                // thickness.
                while (runEnd < h && gap <= 4) {
                    if (columnMasks[runEnd] == 1) {
                        darkRows++
                        lastDark = runEnd
                        gap = 0
                    } else {
                        gap++
                    }
                    runEnd++
                }
                val thickness = lastDark - runStart + 1
                val touchesEdge = runStart == 0 || lastDark == h - 1
                val minThickness = if (touchesEdge) minimumRun / 3 else minimumRun - 4
                // darkRows * 10 >= thickness * 8 is the 80 % dark-row rule, kept in integers.
                if (thickness <= minimumRun + 4 && minThickness <= thickness &&
                    darkRows * 10 >= thickness * 8 && !(runStart == 0 && lastDark == h - 1)
                ) {
                    missCount = 0
                    return true
                }
                // Scanning resumes just past the last dark row, so the trailing gap rows get
                // examined again.
                pos = lastDark + 1
            }
        }

        // Any of the six 96-value blocks close to the reference counts as a hit.
        val reference = referenceSignature
        if (reference != null) {
            // Fills all 576 entries of signatureBuffer. reference is indexed up to 575, so it must
            // hold at least 576 values.
            CameraUtils.downsampleGrid(
                plane.buffer, plane.rowStride, plane.pixelStride, image.width, image.height, signatureBuffer
            )
            for (block in 0 until 6) {
                var diff = 0f
                for (k in block * 96 until (block + 1) * 96) {
                    diff += abs(signatureBuffer[k] - reference[k])
                }
                // Mean absolute difference per value below 3 over one 96-value block.
                if (diff / 96 < 3.0f) {
                    missCount = 0
                    return true
                }
            }
        }
        // A hit anywhere above resets missCount. Only three consecutive misses disarm.
        if (++missCount >= 3) {
            detectStartMs = 0L
            referenceSignature = null
            missCount = 0
            return false
        }
        return false
    }

    /** Open the camera and wait for it to stream. Returns false (and logs why) on failure. */
    @Throws(InterruptedException::class)
    fun start(): Boolean {
        stop() // a half-open previous attempt must not keep the camera busy
        // stop() sets stopping to true, so it is cleared only after the previous session is torn
        // down.
        stopping = false
        if (ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "CAMERA permission not granted")
            return false
        }

        // 1280x720 YUV_420_888 if offered, else the YUV size closest to it in pixel count.
        val targetPixels = 1280 * 720
        val outSize = try {
            val cc = cameraManager.getCameraCharacteristics(cameraId)
            val sizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)?.toList().orEmpty()
            // An empty size list makes minByOrNull return null, which ends start() with false.
            sizes.find { it.width == 1280 && it.height == 720 }
                ?: sizes.minByOrNull { Math.abs(it.width * it.height - targetPixels) }
                ?: run {
                    Log.e(TAG, "Camera $cameraId has no YUV_420_888 output")
                    return false
                }
        } catch (e: Exception) {
            Log.e(TAG, "Camera $cameraId not available", e)
            return false
        }
        frameSize = outSize

        val thread = HandlerThread("UvxCamera2").also { it.start() }
        val handler = Handler(thread.looper)
        workerThread = thread
        // Routes camera callbacks onto the worker thread, the same thread that runs the reader
        // listeners.
        val executor = Executor { handler.post(it) }

        val width = outSize.width
        val height = outSize.height
        // I420-sized output: full-size Y plus two quarter-size chroma planes.
        val i420 = ByteBuffer.allocateDirect(height / 2 * (width / 2 * 2) + width * height)
        // At most 3 images can be held at once. The listener must close each one, or delivery
        // stalls.
        val reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3)
        frameReader = reader
        reader.setOnImageAvailableListener(FrameListener(this, i420), handler)
        streaming = false
        framesForwarded = 0L
        lastSignature = null
        // On API 31 and below a second PRIVATE-format reader is created. Its images are closed as
        // soon as they arrive.
        val aux = if (Build.VERSION.SDK_INT <= 31) {
            ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 2).also {
                it.setOnImageAvailableListener({ r -> r.acquireLatestImage()?.close() }, handler)
            }
        } else {
            null
        }
        auxReader = aux

        val latch = CountDownLatch(1)
        // A mutable box the state callback can set before counting down the latch.
        val started = Ref.BooleanRef()
        try {
            cameraManager.openCamera(
                cameraId, executor, DeviceStateCallback(this, reader, aux, handler, started, latch)
            )
        } catch (e: Exception) {
            if (e is CameraAccessException && e.reason == CameraAccessException.CAMERA_DISABLED) {
                Log.e(
                    TAG,
                    "Camera $cameraId disabled for this app: foreground service lacks camera type " +
                        "(started while app was in background). Open the app on the car screen once.",
                    e
                )
            } else {
                Log.e(TAG, "openCamera($cameraId) failed", e)
            }
            // Releases the thread and readers already created, so a failed open leaves nothing
            // running.
            stop()
            return false
        }
        // Both the 10 s wait and started must succeed. A latch released with started false still
        // fails.
        if (latch.await(10_000L, TimeUnit.MILLISECONDS) && started.element) {
            return true
        }
        Log.e(TAG, "Camera $cameraId not streaming (started=${started.element})")
        stop()
        return false
    }

    /**
     * Closes in order: repeating request, session, device, readers, then worker thread. Each close
     * sits in runCatching, so one failure does not skip the rest. Fields are nulled, so repeated
     * calls do nothing further.
     */
    fun stop() {
        stopping = true
        runCatching { captureSession?.stopRepeating() }
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        runCatching { frameReader?.close() }
        frameReader = null
        runCatching { auxReader?.close() }
        auxReader = null
        // quitSafely lets messages already queued run before the looper ends.
        workerThread?.quitSafely()
        workerThread = null
    }
}
