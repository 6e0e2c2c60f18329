/*
 * Formats a speed into a fixed-width text label and sends it to the camera, returning silently
 * when the camera checks fail. The send runs inside settings.cameraMonitor and repeats the checks
 * there, so other code locking that monitor cannot interleave with it. Failures are only logged.
 */
package app.camera2

import android.util.Log
import com.huiying.cameramjpeg.UvcCamera

class SpeedOverlayTask(
    @JvmField val unit: String,
    @JvmField val speed: Float,
    @JvmField val settings: CameraSettingsService
) : Runnable {

    override fun run() {
        try {
            val camera = UvcCamera.f()
            if (!camera.c || camera.o) return
            // With an mph unit the value is scaled before rounding: speed 50 gives round(31.07) =
            // 31. Otherwise 50 stays 50.
            val displaySpeed: Int = if (unit.contains("mph"))
                Math.round(speed * 0.62137f)
            else
                Math.round(speed)
            // Leading spaces right-align the number to three places, so 5 with km/h becomes "  5
            // km/h".
            var formatted: String = when {
                displaySpeed < 10  -> "  $displaySpeed $unit"
                displaySpeed < 100 -> " $displaySpeed $unit"
                else               -> "$displaySpeed $unit"
            }
            // Labels under 9 characters get three trailing spaces, so "  5 km/h" grows from 8 to
            // 11 characters.
            if (formatted.length < 9) formatted += "   "
            val dataBytes = formatted.toByteArray()
            val cmdBuffer = ByteArray(64)
            if (dataBytes.size <= cmdBuffer.size)
                System.arraycopy(dataBytes, 0, cmdBuffer, 0, dataBytes.size)
            else
                System.arraycopy(dataBytes, 0, cmdBuffer, 0, cmdBuffer.size)
            // A null result means nothing was sent.
            val bytes: Int? = synchronized(settings.cameraMonitor) {
                if (!camera.c || camera.o || !camera.k()) {
                    null
                } else {
                    camera.o(66, 56, 0, 0, dataBytes.size, cmdBuffer)
                }
            }
            bytes?.let { resultBytes ->
                val resultStr = String(cmdBuffer).trim()
                if (resultBytes <= 0 || !resultStr.contains("Success"))
                    Log.w("CameraSettingsService", " [SETTINGS] \uFE0F Failed to set speed (ignored). Result: $resultBytes, Response: $resultStr")
            }
        } catch (e: Exception) {
            Log.e("CameraSettingsService", " [SETTINGS]  Error setting speed", e)
        }
    }
}
