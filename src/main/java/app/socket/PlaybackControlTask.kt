package app.socket

import android.util.Log
import app.camera2.CameraSettingsService
import app.camera2.PlaybackCamera
import app.camera2.SeekVideoTask

/**
 * library_video_control on the A8 dashcam: pause, resume (or play), stop, and seek to positionMs
 * (sent in whole seconds, as the A6 path does).
 */
class PlaybackControlTask(
    private val action: String,
    private val playback: PlaybackCamera,
    private val positionMs: Long,
) : Runnable {
    override fun run() {
        when (action) {
            "pause" -> CameraSettingsService.getInstance(playback.context).cmdExecutor.submit(app.camera2.PlaybackControlTask(2)).get()
            "resume", "play" -> playback.resumePlayback()
            "stop" -> playback.stopPlayback()
            "seek" -> if (positionMs >= 0L) {
                CameraSettingsService.getInstance(playback.context).cmdExecutor.submit(SeekVideoTask((positionMs / 1000).toInt())).get()
            }
            else -> Log.w("SocketManager", " [/media] Unknown library_video_control action: $action")
        }
    }
}
