/*
 * Runs one camera request through Callable.call(): a switch into playback mode, a switch back to
 * preview mode, or a raw text command, depending on which constructor built the task. Each branch
 * sends a 64-byte buffer through camera.o and reads the reply text left in that same buffer. The
 * two mode switches keep CameraSettingsService's previewRestorePending flag and its stored restore
 * marker in step with the mode, so a playback switch leaves state that a later preview switch
 * clears. Mode switches return a Boolean and commands return a Pair of success and duration, so
 * callers must cast the result according to the mode they chose.
 */
package app.camera2

import android.util.Log
import com.huiying.cameramjpeg.UvcCamera
import java.util.concurrent.Callable

class CameraModeTask : Callable<Any?> {
    /**
     * Chooses the branch in call(): 0 switches to playback, 1 switches to preview, and any other
     * value runs payload as a command.
     */
    @JvmField
    val mode: Int
    /**
     * Holds the CameraSettingsService for the mode switches, or the command String otherwise;
     * call() casts it according to mode.
     */
    @JvmField
    val payload: Any?

    constructor(svc: CameraSettingsService, mode: Int) {
        this.mode = mode
        this.payload = svc
    }

    /**
     * Fixes mode to COMMAND so that call() takes the branch that sends the string.
     */
    constructor(command: String, svc: CameraSettingsService) {
        this.mode = COMMAND
        this.payload = command
    }

    override fun call(): Any? {
        when (mode) {
            MODE_PLAYBACK -> {
                val svc = payload as CameraSettingsService
                try {
                    val camera = UvcCamera.f()
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [MODE] Camera not initialized, cannot switch to playback mode")
                        return false
                    }
                    // A playback switch that is already recorded and not yet undone by a preview
                    // switch counts as success without sending the request again.
                    if (svc.previewRestorePending) {
                        return true
                    }
                    if (!camera.k()) {
                        Log.w("CameraSettingsService", " [MODE] Cmd channel not ready for playback switch")
                        return false
                    }
                    // The reply is written back into this buffer, so it is read as text after the
                    // call. The third argument, 1 here and 0 in the preview branch, is the only
                    // difference between the two requests.
                    val cmdResponse = ByteArray(64)
                    val bytes = camera.o(
                        66, 1,
                        1, 0, cmdResponse.size, cmdResponse
                    )
                    val response = String(cmdResponse).trim()
                    // Success needs both a positive byte count and the word Success in the reply;
                    // either one alone fails.
                    val ok = bytes > 0 && response.contains("Success")
                    if (ok) {
                        // Only on success, this calls nativeSetMainRuning(false) and records that
                        // preview must be restored, both in memory and through
                        // markPreviewRestoreNeeded.
                        camera.nativeSetMainRuning(false)
                        svc.previewRestorePending = true
                        svc.markPreviewRestoreNeeded()
                    } else {
                        Log.e("CameraSettingsService", " [MODE]  Failed to switch to playback mode. Result: $bytes, Response: $response")
                    }
                    return ok
                } catch (e: Exception) {
                    Log.e("CameraSettingsService", " [MODE]  Error switching to playback mode", e)
                    return false
                }
            }
            MODE_PREVIEW -> {
                val svc = payload as CameraSettingsService
                try {
                    val camera = UvcCamera.f()
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [MODE] Camera not initialized, cannot switch to preview mode")
                        return false
                    }
                    if (!camera.k()) {
                        Log.w("CameraSettingsService", " [MODE] Cmd channel not ready for preview switch")
                        return false
                    }
                    val cmdResponse = ByteArray(64)
                    val bytes = camera.o(
                        66, 1,
                        0, 0, cmdResponse.size, cmdResponse
                    )
                    val response = String(cmdResponse).trim()
                    val ok = bytes > 0 && response.contains("Success")
                    if (ok) {
                        camera.nativeSetMainRuning(true)
                        svc.previewRestorePending = false
                        // Clears the stored restore marker; commit() writes synchronously, so the
                        // marker is gone before call() returns true.
                        svc.prefs.edit().remove("needs_preview_mode_restore").commit()
                    } else {
                        Log.e("CameraSettingsService", " [MODE]  Failed to switch to preview mode. Result: $bytes, Response: $response")
                    }
                    return ok
                } catch (e: Exception) {
                    Log.e("CameraSettingsService", " [MODE]  Error switching to preview mode", e)
                    return false
                }
            }
            else -> {
                val command = payload as String
                return try {
                    val camera = UvcCamera.f()
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [PLAYBACK] Camera not initialized, cannot play video")
                        Pair(false, 0L)
                    } else {
                        val cmdBuffer = ByteArray(64)
                        val commandBytes = command.toByteArray()
                        // Commands longer than 64 bytes are cut to their first 64 bytes. Shorter
                        // ones leave the rest of the buffer zero, and trim() later strips those
                        // zeros from the reply.
                        if (commandBytes.size <= 64) System.arraycopy(commandBytes, 0, cmdBuffer, 0, commandBytes.size)
                        else System.arraycopy(commandBytes, 0, cmdBuffer, 0, 64)
                        val bytes = camera.o(
                            66, 8,
                            0, 0, cmdBuffer.size, cmdBuffer
                        )
                        val response = String(cmdBuffer).trim()
                        val isSuccess = response.contains("Success")
                        // Replies that begin with one of these var prefixes count as success even
                        // without the word Success.
                        val isMetadata = response.startsWith("var w=") || response.startsWith("var h=") ||
                            response.startsWith("var time=") || response.startsWith("var fps=")
                        val actualSuccess = bytes > 0 && (isSuccess || isMetadata)
                        var duration = 0L
                        // Only a time reply carries a duration, so a w= reply succeeds with
                        // duration 0. A parse failure is logged and leaves 0 rather than failing
                        // the call.
                        if (isMetadata && response.startsWith("var time=")) {
                            try {
                                duration = CameraSettingsService.parseDurationMetadata(response)
                            } catch (e: Exception) {
                                Log.w("CameraSettingsService", " [PLAYBACK] Failed to parse duration from metadata", e)
                                duration = 0L
                            }
                        }
                        if (!actualSuccess) {
                            Log.e("CameraSettingsService", " [PLAYBACK]  Failed to play video. Result: $bytes, Response: $response")
                        }
                        // Every path through this branch, errors included, returns a Pair of
                        // success and duration, with 0 when no duration was read.
                        Pair(actualSuccess, duration)
                    }
                } catch (e: Exception) {
                    Log.e("CameraSettingsService", " [PLAYBACK]  Error playing video", e)
                    Pair(false, 0L)
                }
            }
        }
    }

    companion object {
        private const val MODE_PLAYBACK = 0
        private const val MODE_PREVIEW = 1
        private const val COMMAND = 2
    }
}
