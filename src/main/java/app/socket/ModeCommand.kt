package app.socket

import com.soldeno.remote.tablet.services.library.LibraryService

/**
 * Kind 1 reloads the A8 library with the given filter; kind 2 plays the given camera path
 * (sd//norm/...) on the A8 dashcam.
 */
class ModeCommand(private val manager: SocketManager, private val arg: String?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> LibraryService.getInstance(manager.appContext).handleLibraryReload(arg)
            else -> manager.prepareLibraryPlayback(arg ?: return, "library_video_request")
        }
    }
}
