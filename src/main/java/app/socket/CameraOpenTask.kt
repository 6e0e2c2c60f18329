package app.socket

import android.util.Log
import app.camera2.ActionRequest
import app.camera2.CameraSourceManager
import app.camera2.CameraStreamer
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService

/**
 * camera_open from the phone: starts or stops the requested source. A request that a newer
 * camera_open superseded (session != manager.currentSession) does nothing.
 */
class CameraOpenTask(
    private val action: String,
    private val deviceId: String,
    private val streamMode: String,
    private val source: ActionRequest,
    private val manager: SocketManager,
    private val session: Int,
) : Runnable {
    override fun run() {
        if (session != manager.currentSession) return
        val ctx = manager.appContext
        val sourceManager = CameraSourceManager.getInstance(ctx)
        try {
            when (action) {
                "start" -> {
                    manager.cameraOpenActive = true
                    manager.cameraStartedAt = System.currentTimeMillis()
                    when {
                        source.isExtraCamera -> manager.startExtraCameraSource(sourceManager, source)
                        source != ActionRequest.A8_DASHCAM -> manager.startCvbsSource(sourceManager, source)
                        streamMode == "webrtc" -> WebRTCCameraService.getInstance(ctx)
                            .startPublishing(deviceId, manager.tabletId ?: return)
                        else -> CameraStreamer.getInstance(ctx).startStreaming()
                    }
                }
                "stop" -> {
                    manager.cameraOpenActive = false
                    manager.stopCvbsStreamer()
                    manager.stopExtraCameraStreamer()
                    WebRTCCameraService.getInstance(ctx).stopPublishing()
                    CameraStreamer.getInstance(ctx).stopStreaming()
                }
                else -> Log.w("SocketManager", " [/camera] Unknown camera_open action: $action")
            }
        } catch (e: Exception) {
            Log.e("SocketManager", " [/camera] camera_open $action failed", e)
        }
    }
}
