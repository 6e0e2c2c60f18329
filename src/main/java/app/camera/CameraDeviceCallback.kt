package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.os.Handler
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * On open, builds a session over the primary reader and, if present, the secondary reader.
 * Exceptions, disconnects and errors all count down the latch, so a waiter is released on any
 * failure. A disconnected or failed device is closed, also before onOpened stored it.
 */
class CameraDeviceCallback(val deviceRef: Ref.ObjectRef<CameraDevice>, val primaryReader: ImageReader, val secondaryReader: ImageReader?, val handler: Handler, val latch: CountDownLatch, val sessionRef: Ref.ObjectRef<CameraCaptureSession>) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        deviceRef.element = camera
        // listOfNotNull drops the missing secondary surface, so one output is allowed.
        val outputs = listOfNotNull(primaryReader.surface, secondaryReader?.surface)
        try {
            @Suppress("DEPRECATION")
            camera.createCaptureSession(outputs, CaptureSessionCallback(sessionRef, camera, handler, outputs, latch), handler)
        } catch (e: Exception) { latch.countDown() }
    }
    override fun onDisconnected(camera: CameraDevice) { camera.close(); latch.countDown() }
    override fun onError(camera: CameraDevice, error: Int) { camera.close(); latch.countDown() }
}
