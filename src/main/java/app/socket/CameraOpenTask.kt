package app.socket

import android.util.Log
import app.camera2.CameraSource
import app.camera2.CameraSettingsService
import app.camera2.CameraSourceManager
import app.camera2.CameraStreamer
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService

/**
 * camera_open from the phone: starts or stops the requested source. A request that a newer
 * camera_open superseded (session != manager.currentSession) does nothing; one that arrives before
 * /camera is authenticated is parked and run by SocketManager.replayPendingCameraOpen, which also
 * runs the open start again after a reconnect.
 */
class CameraOpenTask(
    private val action: String,
    private val deviceId: String,
    private val streamMode: String,
    private val source: CameraSource,
    private val manager: SocketManager,
    private val session: Int,
) : Runnable {
    override fun run() {
        if (session != manager.currentSession) return
        if (action == "start") {
            manager.pendingCameraOpen = this
            if (!manager.cameraAuthed) return
        } else if (action == "stop") {
            manager.pendingCameraOpen = null
        }
        val ctx = manager.appContext
        val sourceManager = CameraSourceManager.getInstance(ctx)
        try {
            when (action) {
                "start" -> {
                    manager.cameraOpenActive = true
                    manager.cameraStartedAt = System.currentTimeMillis()
                    when {
                        source.isExtraCamera -> manager.startExtraCameraSource(sourceManager, source)
                        source != CameraSource.A8_DASHCAM -> manager.startCvbsSource(sourceManager, source)
                        else -> {
                            // The A8 replaces a CVBS or extra publisher of the same room; the
                            // dashcam is taken back from the vision app and opened first.
                            manager.stopCvbsStreamer()
                            manager.stopExtraCameraStreamer()
                            SoldenoVisionArbiter.preemptForPhone(ctx, SoldenoVisionArbiter.A8)
                            val settings = CameraSettingsService.getInstance(ctx)
                            if (streamMode == "webrtc") {
                                if (!settings.ensureCamera("camera_open", 400L, 12_000L, settings.sessionId)) return
                                WebRTCCameraService.getInstance(ctx).startPublishing(deviceId, manager.tabletId ?: return)
                            } else {
                                if (!settings.ensureCamera("camera_open", 400L, 12_000L, settings.sessionId)) return
                                settings.restorePreview()
                                CameraStreamer.getInstance(ctx).startStreaming()
                            }
                        }
                    }
                }
                "stop" -> {
                    manager.cameraOpenActive = false
                    manager.stopCvbsStreamer()
                    manager.stopExtraCameraStreamer()
                    WebRTCCameraService.getInstance(ctx).stopPublishing()
                    CameraStreamer.getInstance(ctx).stopStreaming()
                    CameraSettingsService.getInstance(ctx).scheduleDelayedRelease("camera_open_stop")
                }
                else -> Log.w("SocketManager", " [/camera] Unknown camera_open action: $action")
            }
        } catch (e: Exception) {
            Log.e("SocketManager", " [/camera] camera_open $action failed", e)
        }
    }

    /** The same request under a newer session. */
    fun again(session: Int) = CameraOpenTask(action, deviceId, streamMode, source, manager, session)
}
