/*
 * Picks and keeps alive one frame source for an external camera, and every frame it gets goes into
 * the shared I420 capturer. startSource tries a Vision socket feed first, then either a native
 * capture session for A6 or a Camera2 device, and each path waits for a first frame before the
 * source is kept. Each source's loss callback calls notifyStatus, which queues recoverSource on a
 * single-thread executor to stop and restart sources for up to 10 seconds. The generation counter
 * is bumped by release, which makes stale waits, callbacks and recovery loops give up.
 * lingeringCamera is guarded by LOCK and parks an A6 capture for reuse.
 */
package app.obralin

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.camera.Camera2Source
import app.camera.CameraUtils
import app.camera.DeviceHelper
import app.camera.NamedThreadFactory
import app.camera.VisionCvbsFeed
import app.camera2.CameraSource
import app.media.MaintenanceTask
import app.socket.RtspDecodeTask
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer
import com.soldeno.remote.tablet.services.webrtc.LiveKitVideoPublisher
import dvr.UsbDvrCapture
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

/**
 * Livestream camera ngoài lên LiveKit qua [ExternalI420Capturer].
 *
 * Thứ tự thử nguồn: feed Vision → Camera2 (USB hoặc chip TP2815) / phiên capture gốc cho A6
 * → RTSP cục bộ 127.0.0.1:8554 cho CAM360.
 * Camera A6 được giữ lại 30 giây sau khi dừng để nguồn sau dùng lại.
 */
class ExtraCameraStreamer(context: Context) {

    companion object {
        private const val TAG = "ExtraCameraStreamer"

        @Volatile
        var instance: ExtraCameraStreamer? = null

        /**
         * Construction goes through the LOCK object rather than through this class.
         */
        fun getInstance(context: Context): ExtraCameraStreamer = LOCK.getExtraCameraStreamer(context)

        fun log(message: String) {
            Log.w(TAG, message)
        }

        @JvmStatic
        fun stopPublishing(reason: String) = LOCK.stopPublishing(reason)

        /**
         * Parked A6 capture kept after stopSources. In this class it is read and written only
         * under LOCK, and openNativeCameraSource empties it when it takes the camera.
         */
        var lingeringCamera: UsbDvrCapture? = null
        val LOCK = DeviceHelper()
        val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Posted to mainHandler 30 seconds after a camera is parked. Each new park or reuse
         * cancels the pending post first.
         */
        val releaseTask = MaintenanceTask(15)
    }

    val appContext: Context = context.applicationContext

    val cameraManager = appContext.getSystemService(CameraManager::class.java)!!
    val publisher = LiveKitVideoPublisher(appContext)

    /**
     * Bumped by release. startSource, source callbacks and recoverSource compare a captured copy
     * against it, so work left over from a previous session stops.
     */
    @Volatile
    var generation: Int = 0

    /**
     * One thread only, so recovery runs queued by notifyStatus execute one after another and never
     * in parallel.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(6))

    @Volatile
    var running = false

    @Volatile var source: CameraSource? = null
    @Volatile var errorListener: ((String) -> Unit)? = null

    /**
     * Records which path won the last successful start; release resets it to null.
     */
    var sourceMode: ExtraSourceMode? = null

    fun notifyStatus(message: String) {
        // The generation is read before the running check, which ties the queued recovery to the
        // session that reported the loss. If release runs in between, recoverSource sees a
        // different value and returns at once.
        val gen = generation
        if (!running) return
        executor.execute {
            Log.w(TAG, message)
            recoverSource(gen)
        }
    }

    var cameraSource: Camera2Source? = null
    var standbyCamera: UsbDvrCapture? = null

    var capturer: ExternalI420Capturer? = null
    var rtspStream: RtspFrameReader? = null
    /**
     * Stops each source kind in turn, and any of them may be null. Both callers, recoverSource and
     * release, run it inside the monitor of this object.
     */
    fun stopSources() {
        visionStream?.stop()
        visionStream = null
        cameraSource?.stop()
        cameraSource = null
        // A stalled A6 capture is stopped. A healthy one is parked under LOCK with its callbacks
        // detached, so its frames no longer reach the old capturer and its loss no longer triggers
        // recovery.
        standbyCamera?.let { cam ->
            synchronized(LOCK) {
                if (cam.stalled) {
                    cam.stopCapture()
                } else {
                    // Giữ camera lại cho lần mở sau; tự giải phóng sau 30 giây.
                    cam.onYuvFrame = null
                    cam.onLost = {}
                    // Only one camera can stay parked: a different one already parked is handed to
                    // a new thread running RtspDecodeTask before this one replaces it.
                    lingeringCamera?.let { prev ->
                        if (prev !== cam) Thread(RtspDecodeTask(prev, 11)).start()
                    }
                    lingeringCamera = cam
                    // Restarts the 30-second countdown from now, so the newest park decides when
                    // releaseTask runs.
                    mainHandler.removeCallbacks(releaseTask)
                    mainHandler.postDelayed(releaseTask, 30_000)
                }
            }
        }
        standbyCamera = null
        rtspStream?.stop()
        rtspStream = null
    }

    var visionStream: VisionCvbsFeed? = null

    /**
     * Returns true once a source has delivered its first frame and has been stored in the matching
     * field. A source whose name contains CAM360 returns false here before any attempt. When
     * recoverSource calls it, it runs under the monitor of this object.
     */
    fun startSource(
        source: CameraSource,
        capturer: ExternalI420Capturer,
        generation: Int,
        allowNativeCaptureSession: Boolean,
    ): Boolean {
        if (source.name.contains("CAM360")) {
            Log.w(TAG, "${source.name}: 360 tạm tắt")
            return false
        }

        // Thử feed của Vision trước.
        val visionLost = AtomicBoolean(false)
        var visionRef: VisionCvbsFeed? = null
        // The loss callback reads visionRef, which is assigned just after construction. Only the
        // feed still stored in visionStream can trigger recovery, and only within the same
        // generation. A loss during the wait below is recorded in visionLost instead.
        val vs = VisionCvbsFeed(
            onFrame = { buf, w, h -> capturer.pushI420(buf, w, h) },
            onLost = { reason ->
                visionLost.set(true)
                if (this.generation == generation && visionStream === visionRef) notifyStatus(reason)
            },
            socketName = "com.soldeno.vision.extra",
        )
        visionRef = vs
        val visionStarted = vs.start(DeviceHelper.sourceToCode(source))
        if (visionStarted) {
            // A6 gets 12 seconds for a first Vision frame and other sources get 3 seconds. The 50
            // ms polling also ends early on a loss or when release bumps the generation.
            val deadline = SystemClock.elapsedRealtime() + if (source == CameraSource.A6) {
                12_000L
            } else {
                3_000L
            }
            while (vs.lastFrameMs == 0L && !visionLost.get() &&
                SystemClock.elapsedRealtime() < deadline && this.generation == generation
            ) Thread.sleep(50)
            // With no frame (lastFrameMs still 0) or after a loss, the feed is stopped and the
            // native paths are tried next.
            if (vs.lastFrameMs <= 0L || visionLost.get()) vs.stop() else {
                visionStream = vs
                sourceMode = ExtraSourceMode.VISION
                return true
            }
        }

        // Khi Vision đang giữ camera thì chỉ giành lại nếu được phép.
        if (!allowNativeCaptureSession &&
            SoldenoVisionArbiter.visionHolds(DeviceHelper.sourceName(source))
        ) return false
        // A6 never goes through the Camera2 or RTSP paths.
        if (source == CameraSource.A6) {
            return openNativeCameraSource(capturer)
        }
        // For other sources the camera is claimed from Vision before Camera2 opens it.
        SoldenoVisionArbiter.preemptForPhone(appContext, DeviceHelper.sourceName(source))
        if (startNativeCameraSource(source, capturer)) return true
        if (source.name.contains("CAM360")) {
            return startCam360Rtsp(source, capturer)
        }
        return false
    }

    /** CAM360 qua RTSP cục bộ 127.0.0.1:8554. */
    fun startCam360Rtsp(source: CameraSource, capturer: ExternalI420Capturer): Boolean {
        // A 300 ms TCP connect probe to the local RTSP port. If nothing is listening, no reader is
        // created.
        val sockCheck = runCatching {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8554), 300) }
        }
        if (sockCheck.isFailure) return false

        // Maps source ordinals 4, 5 and 6 to quadrants 0, 1 and 2, and any other ordinal to 3. For
        // example, ordinal 5 gives index 1, which RtspFrameReader crops as the top-right quadrant.
        val idx = when (source.ordinal) {
            4 -> 0
            5 -> 1
            6 -> 2
            else -> 3
        }
        var streamRef: RtspFrameReader? = null
        val stream = RtspFrameReader(
            camIndex = idx,
            onFrame = { buf, w, h -> capturer.pushI420(buf, w, h) },
            onLost = { reason -> if (rtspStream === streamRef) notifyStatus(reason) },
        )
        streamRef = stream
        // running is set before the thread starts so that stop() will close the socket and join
        // the thread.
        if (!stream.running) {
            stream.running = true
            // Luồng đọc RTSP và giải mã
            val readerThread = Thread(RtspDecodeTask(stream, 12), "oem360-rtsp")
            readerThread.start()
            stream.readerThread = readerThread
        }
        // Three seconds without a decoded frame stops the reader and reports failure.
        val deadline = SystemClock.elapsedRealtime() + 3_000L
        while (stream.framesDecoded == 0L && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(50)
        }
        if (stream.framesDecoded > 0L) {
            rtspStream = stream
            sourceMode = ExtraSourceMode.RTSP
            return true
        }
        stream.stop()
        return false
    }

    /** A6: dùng lại camera còn giữ, nếu không thì mở phiên capture gốc mới. */
    fun openNativeCameraSource(capturer: ExternalI420Capturer): Boolean {
        // Under LOCK, cancels the pending timed release and takes the parked camera, so the
        // release task and this method cannot both claim it. A stalled camera is dropped rather
        // than reused, and the parked slot is emptied either way.
        val reuse = synchronized(LOCK) {
            mainHandler.removeCallbacks(releaseTask)
            var cam = lingeringCamera
            // Đừng dùng lại camera đã kẹt.
            if (cam != null && cam.stalled) cam = null
            lingeringCamera = null
            cam
        }
        // A reused camera is accepted at once, without waiting for a frame.
        if (reuse != null) {
            return attachNativeCapture(
                cam = reuse,
                capturer = capturer,
            )
        }
        if (DeviceHelper.isNativeCaptureDisabled()) return false
        var cameraRef: UsbDvrCapture? = null
        val camera = UsbDvrCapture(
            appContext,
            { buf, w, h -> capturer.pushI420(buf, w, h) },
            { reason -> if (standbyCamera === cameraRef) notifyStatus(reason) },
            null,
        )
        cameraRef = camera
        if (camera.startCapture()) {
            // standbyCamera is set before the wait, so a loss reported during the wait already
            // matches and schedules recovery.
            standbyCamera = camera
            val deadline = SystemClock.elapsedRealtime() + 12_000L
            // Waits up to 12 seconds and ends early if the capture reports itself stalled.
            while (camera.frameCount == 0L && !camera.stalled &&
                SystemClock.elapsedRealtime() < deadline
            ) {
                Thread.sleep(50)
            }
            if (camera.frameCount > 0L) {
                sourceMode = ExtraSourceMode.CAMERA
                return true
            }
            // The field is cleared before the stop below, so a loss fired by stopping no longer
            // matches and does not start recovery.
            standbyCamera = null
        }
        camera.stopCapture()
        Log.w(TAG, "A6: no frames")
        return false
    }

    /**
     * Re-binds the frame and loss callbacks that stopSources cleared when the camera was parked,
     * points them at the new capturer, and makes this camera the current native source.
     */
    fun attachNativeCapture(
        cam: UsbDvrCapture,
        capturer: ExternalI420Capturer,
    ): Boolean {
        cam.onYuvFrame = { buf, w, h ->
            capturer.pushI420(buf, w, h)
        }
        cam.onLost = { reason -> if (standbyCamera === cam) notifyStatus(reason) }
        standbyCamera = cam
        sourceMode = ExtraSourceMode.CAMERA
        return true
    }

    fun startNativeCameraSource(source: CameraSource, capturer: ExternalI420Capturer): Boolean {
        val isUsb = source == CameraSource.USB
        // For USB, the first id that looks like a /dev/video path or reports an external lens is
        // used. Any exception while listing yields null.
        val cameraId = if (isUsb) {
            // Webcam ngoài: đường dẫn /dev/video* hoặc camera có LENS_FACING_EXTERNAL.
            runCatching {
                cameraManager.cameraIdList.firstOrNull { id ->
                    id.contains("/dev/video") ||
                        cameraManager.getCameraCharacteristics(id)
                            .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL
                }
            }.getOrNull()
        } else {
            val icProperties = listOf(
                "sys.fyt.back_0_video_ic",
                "sys.fyt.front_video_ic",
                "sys.fyt.back_video_ic",
                "ro.fyt.main_video_ic",
            )
            // Other sources need one of these system properties to contain 2815. The id then comes
            // from the port map keyed by source.
            if (icProperties.any { CameraUtils.getSystemProperty(it).contains("2815") }) {
                CameraUtils.getCameraPortMap()[source]
            } else {
                Log.w(TAG, "${source.name}: no TP2815 chip -> Camera2 not opened")
                null
            }
        } ?: run {
            // A null id from either branch returns false from the whole method.
            if (isUsb) Log.w(TAG, "No USB webcam (External HAL has no camera)")
            return false
        }
        // cameraSource is assigned only after the first frame, so a loss during the wait does not
        // start recovery.
        var cameraRef: Camera2Source? = null
        val camera = Camera2Source(
            context = appContext,
            cameraId = cameraId,
            onFrame = { buf, w, h -> capturer.pushI420(buf, w, h) },
            onLost = { reason -> if (cameraSource === cameraRef) notifyStatus(reason) },
        )
        cameraRef = camera
        if (camera.start()) {
            val deadline = SystemClock.elapsedRealtime() + 3_000L
            while (camera.framesForwarded == 0L && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(50)
            }
            if (camera.framesForwarded > 0L) {
                cameraSource = camera
                sourceMode = ExtraSourceMode.CAMERA
                return true
            }
        }
        camera.stop()
        Log.w(TAG, "Camera $cameraId: no frames")
        return false
    }

    /**
     * Retries stop-then-start for up to 10 seconds, and each attempt holds the monitor of this
     * object. The returns inside the block exit the whole method when the streamer has stopped,
     * the generation has moved on, or there is no source or capturer. Attempts keep yielding to
     * Vision until more than 4 seconds have passed since the first one; after that they may take
     * the camera from it.
     */
    fun recoverSource(generation: Int) {
        val recoverStart = SystemClock.elapsedRealtime()
        val timeoutMs = 10_000L
        val endTime = recoverStart + timeoutMs

        while (SystemClock.elapsedRealtime() < endTime) {
            val ok = synchronized(this) {
                if (!running || generation != this.generation) return
                val src = source ?: return
                val cap = capturer ?: return
                stopSources()
                startSource(
                    source = src,
                    capturer = cap,
                    generation = generation,
                    // Sau 4 giây vẫn chưa có nguồn thì không nhường camera cho Vision nữa.
                    allowNativeCaptureSession =
                        SystemClock.elapsedRealtime() - recoverStart > 4_000L,
                )
            }
            if (ok) return
            // Sleeping outside the monitor lets release acquire it between attempts.
            Thread.sleep(300)
        }
        Log.e(TAG, "Source not recovered in ${timeoutMs}ms")
        // Reached only when every attempt in the window failed.
        errorListener?.invoke("extra camera unavailable")
    }

    /** Dừng stream và giải phóng mọi nguồn. */
    fun release() {
        // Bumped before taking the monitor. The Vision wait in startSource and any queued recovery
        // see the change and stop early, which frees the lock sooner.
        generation++
        // The monitor recoverSource holds around startSource: a source it opens is stored before
        // this runs, and so is stopped here.
        synchronized(this) {
            // Returns early when the streamer is stopped and no source field is set, so repeated
            // calls cost nothing.
            if (!running && cameraSource == null && standbyCamera == null && rtspStream == null && visionStream == null) return
            running = false
            // Blocks until the publisher has stopped, before the frame sources are torn down.
            runBlocking { publisher.stop() }
            stopSources()
            capturer?.dispose()
            capturer = null
            source = null
            sourceMode = null
        }
    }
}
