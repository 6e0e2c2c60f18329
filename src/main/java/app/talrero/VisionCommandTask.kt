/*
 * Runs one client request off the reader thread. Kind 0 goes to handleCameraControl, 1 to
 * handleFileRead, and anything else to handlePlaybackRequest, each with the session and the
 * message's ByteBuffer. Exceptions are logged and swallowed, so a failed request neither ends the
 * executor thread nor closes the session.
 */
package app.talrero

import android.util.Log
import java.nio.ByteBuffer

class VisionCommandTask(
    private val session: ShareClient,
    private val vision: TalreRoController,
    private val buffer: ByteBuffer,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    TalreRoController.handleCameraControl(vision, session, buffer)
                } catch (e: Exception) {
                    Log.e("A8TalreRo", "Vision cmd failed", e)
                }
            }

            1 -> {
                try {
                    TalreRoController.handleFileRead(vision, session, buffer)
                } catch (e: Exception) {
                    Log.e("A8TalreRo", "Vision read_file failed", e)
                }
            }

            else -> {
                try {
                    TalreRoController.handlePlaybackRequest(vision, session, buffer)
                } catch (e: Exception) {
                    Log.e("A8TalreRo", "Vision playback failed", e)
                }
            }
        }
    }
}
