package app.camera2

import android.content.Context
import android.os.SystemClock
import com.huiying.cameramjpeg.UvcCamera

/**
 * The A8 preview as the vision share hub drives it: suspended for a vision playback session,
 * restored afterwards, stopped and restarted when frames stall, and the USB camera closed or
 * reopened. The work is done by [CameraSettingsService] under its camera monitor.
 */
class PreviewController private constructor(context: Context) {

    private val settings = CameraSettingsService.getInstance(context)

    /** elapsedRealtime until which the preview core is not (re)started, while UCAM is evicted. */
    @Volatile
    var coreGuardUntil = 0L

    val previewRestorePending: Boolean
        get() = settings.previewRestorePending

    /** Session a USB wait belongs to; a newer session cancels the wait. */
    val usbGate: Long
        get() = settings.sessionId

    /** Switches the camera to playback mode, which stops the preview. */
    fun suspendPreview(): Boolean = settings.stopPreview()

    /** Stops the video playing in playback mode. */
    fun resetPlayback() = settings.toggleMode()

    fun restorePreview(): Boolean = settings.restorePreview()

    /** Starts the preview if the camera is open and not previewing. */
    fun startPreview() {
        waitForGuard()
        synchronized(settings.cameraMonitor) {
            val cam = UvcCamera.f()
            if (cam.c && !cam.d) cam.q()
        }
    }

    fun close(reason: String) = settings.releaseUsbCamera(reason)

    fun awaitUsbReady(reason: String, pollMs: Long, maxMs: Long, gate: Long): Boolean {
        waitForGuard()
        return settings.ensureCamera(reason, pollMs, maxMs, gate)
    }

    fun release() {
        synchronized(settings.cameraMonitor) {
            settings.releaseCamera()
        }
    }

    fun open(): Boolean = awaitUsbReady("preview_open", 100L, 10_000L, usbGate)

    fun stop() {
        synchronized(settings.cameraMonitor) {
            UvcCamera.f().r()
        }
    }

    fun start() {
        waitForGuard()
        synchronized(settings.cameraMonitor) {
            UvcCamera.f().q()
        }
    }

    private fun waitForGuard() {
        val remaining = coreGuardUntil - SystemClock.elapsedRealtime()
        if (remaining > 0L) Thread.sleep(remaining)
    }

    companion object {
        @Volatile
        var instance: PreviewController? = null

        fun getInstance(context: Context): PreviewController {
            instance?.let { return it }
            synchronized(this) {
                return instance ?: PreviewController(context.applicationContext).also { instance = it }
            }
        }
    }
}
