/*
 * When the session is configured, stores it in sessionRef and starts a repeating preview request
 * that draws into every given surface. A failed configuration, or any exception while building or
 * starting that request, counts down the latch so a waiter is released.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.view.Surface
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CaptureSessionCallback(val sessionRef: Ref.ObjectRef<CameraCaptureSession>, val device: CameraDevice, val handler: Handler, val surfaces: List<Surface>, val latch: CountDownLatch) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        sessionRef.element = session
        runCatching {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            for (s in surfaces) request.addTarget(s)
            session.setRepeatingRequest(request.build(), null, handler)
        }.onFailure { latch.countDown() }
    }
    override fun onConfigureFailed(session: CameraCaptureSession) { latch.countDown() }
}
