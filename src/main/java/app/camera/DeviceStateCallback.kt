/*
 * Follows a camera device's lifecycle for `Camera2Source`. On open, it records the device and
 * starts a capture session over the preview and optional stream surfaces, passing a
 * `FunctionDispatch1` built from `completed` and `latch` as the finish callback. On disconnect or
 * error, it closes the device and counts down the latch so a waiter is released. It reports loss
 * unless the owner is stopping.
 */
package app.camera

import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.os.Handler
import android.util.Log
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class DeviceStateCallback(
    private val owner: Camera2Source,
    private val previewReader: ImageReader,
    private val streamReader: ImageReader?,
    private val handler: Handler,
    private val completed: Ref.BooleanRef,
    private val latch: CountDownLatch
) : CameraDevice.StateCallback() {

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        // The identity check keeps a device opened later from being cleared by a stale callback.
        if (owner.cameraDevice === camera) owner.cameraDevice = null
        latch.countDown()
        if (!owner.stopping) owner.onLost("disconnected (another app took camera ${owner.cameraId}?)")
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        if (owner.cameraDevice === camera) owner.cameraDevice = null
        latch.countDown()
        if (!owner.stopping) owner.onLost("camera error $error")
    }

    override fun onOpened(camera: CameraDevice) {
        owner.cameraDevice = camera
        val finishOnce = FunctionDispatch1(completed, latch, 1)
        try {
            camera.createCaptureSession(
                listOfNotNull(previewReader.surface, streamReader?.surface),
                Camera2SourceSessionCallback(owner, camera, finishOnce, handler, previewReader, streamReader),
                handler
            )
        } catch (e: Exception) {
            Log.e("UvxCamera2", "createCaptureSession failed", e)
            // When `createCaptureSession` throws, the session callback never runs, so false is
            // reported here.
            finishOnce(false)
        }
    }
}
