package app.socket

import com.soldeno.remote.tablet.services.library.LibraryService

/**
 * Kinds 0, 1, 2, 3 and 5 reconnect /pairing, /map, /camera, /control and /media after a
 * disconnect; kind 4 captures the latest photo on the A8 dashcam for the library.
 */
class ReconnectTask(private val manager: SocketManager, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 4) {
            LibraryService.getInstance(manager.appContext).captureLatestPhotoFromCamera()
            return
        }
        // The session may have ended while this waited on the handler.
        if (manager.sessionActive) manager.connectNamespace(kind)
    }
}
