/*
 * Reacts to the result of configuring a capture session. If the owner still holds this device, it
 * stores the session and starts a repeating preview request on the preview reader and, when
 * present, the stream reader. It then reports true through `finish`. Every failure path reports
 * false instead.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.util.Log

internal class Camera2SourceSessionCallback(
    private val owner: Camera2Source,
    private val device: CameraDevice,
    private val finish: FunctionDispatch1,
    private val handler: Handler,
    private val previewReader: ImageReader,
    private val streamReader: ImageReader?
) : CameraCaptureSession.StateCallback() {

    override fun onConfigureFailed(session: CameraCaptureSession) {
        Log.e("UvxCamera2", "Capture session configure failed")
        finish(false)
    }

    override fun onConfigured(session: CameraCaptureSession) {
        if (owner.cameraDevice != device) {   // camera was replaced or closed meanwhile
            session.close()
            finish(false)
            return
        }
        // The session is stored before the request is built, so it stays on the owner even when
        // the catch below reports false.
        owner.captureSession = session
        try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(previewReader.surface)
                if (streamReader != null) addTarget(streamReader.surface)
                // Leave hardware defaults for AWB/AE/AF (TEMPLATE_PREVIEW default).
                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            }.build()
            // No capture callback is passed; frames arrive only through the reader surfaces added
            // as targets.
            session.setRepeatingRequest(request, null, handler)
            finish(true)
        } catch (e: Exception) {
            Log.e("UvxCamera2", "setRepeatingRequest failed", e)
            finish(false)
        }
    }
}
