package app.tasks

import android.util.Log
import com.huiying.cameramjpeg.UvcCamera

/**
 * Runs one of several actions on [message], selected by [kind]:
 *
 *   any kind -> send [message] to the camera as the speed unit
 */
class LogTask(private val message: String, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            else -> {
                // Set speed unit via a UVC vendor command; the same 64-byte
                // buffer carries the request and receives the camera's reply.
                try {
                    val camera = UvcCamera.f()
                    // When the camera is not initialized or is busy, nothing is sent and nothing
                    // is logged.
                    if (camera.c && !camera.o) {
                        val receiveArray = ByteArray(64)
                        val cmd = "  0 $message"
                        // '\t'.code is 9, so a command shorter than 9 characters gets three
                        // trailing spaces. For example, message "x" gives "  0 x" (5 chars), which
                        // becomes 8 chars.
                        val finalCmd = if (cmd.length < '\t'.code) "$cmd   " else cmd
                        val sendArray = finalCmd.toByteArray(Charsets.UTF_8)
                        // The copy is capped at 64 bytes so a long command cannot overrun the
                        // buffer.
                        System.arraycopy(sendArray, 0, receiveArray, 0, minOf(sendArray.size, 64))
                        val bRequest = 66
                        val wIndex = 56

                        val res = camera.o(bRequest, wIndex, 0, 0, sendArray.size, receiveArray)
                        val responseStr = String(receiveArray, Charsets.UTF_8).trim()

                        // Failure means a non-positive result or a reply without "Success". It is
                        // only logged and never retried.
                        if (res <= 0 || !responseStr.contains("Success")) {
                            Log.e("CameraSettingsService", " [SETTINGS]  Failed to set speed unit. Result: $res, Response: $responseStr")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including one from getInstance, is logged here, so run()
                    // never throws from this branch.
                    Log.e("CameraSettingsService", " [SETTINGS]  Error setting speed unit", e)
                }
            }
        }
    }
}
