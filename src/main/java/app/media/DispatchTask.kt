/*
 * Bundles several unrelated background jobs into one Runnable, where kind chooses the branch in
 * run. The fields query, primary and secondary are untyped slots whose meaning depends on kind.
 * The secondary constructors fill those slots for kinds 0, 1 and 2, and other kinds are built
 * through the primary or four-argument constructor. Each branch casts the slots back to the types
 * it expects, mostly before any try block, so mismatched slots throw ClassCastException out of
 * run. Kind 0 fetches fallback artwork, kinds 1 to 4 drive library and camera work on a
 * SocketManager, and kind 5 hands off a broadcast result.
 */
package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Base64
import android.util.Log
import app.camera2.CameraSource
import app.camera2.CameraSourceManager
import app.camera2.PlaybackCamera
import app.socket.SocketManager
import app.socket.SocketService
import com.soldeno.remote.tablet.core.ServerUrls
import com.soldeno.remote.tablet.services.library.LibraryService
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.soldeno.remote.tablet.services.vision.SoldenoVisionReceiver
import java.net.URLEncoder

class DispatchTask(
    val query: Any?,
    val primary: Any?,
    val secondary: Any?,
    val kind: Int,
) : Runnable {

    // pkg typed Any? so that the primary constructor takes it, not the String? overload below.
    constructor(service: MediaNotificationListenerService, query: String, pkg: String) : this(query, pkg as Any?, service, 0)
    /**
     * Stores url as query, socket as primary and library as secondary, matching the casts in
     * branch 1.
     */
    constructor(socket: SocketManager, library: LibraryService, url: String) : this(url, socket, library, 1)
    /**
     * Takes the caller's kind and only reorders the first two arguments into slot order, so query
     * becomes the first slot.
     */
    constructor(primary: Any?, query: String?, secondary: Any?, kind: Int) : this(query as Any?, primary, secondary, kind)
    /**
     * Fixes kind 2, storing action as query, path as primary and socket as secondary; the reserved
     * argument is not kept.
     */
    constructor(action: String?, reserved: String?, path: String?, socket: SocketManager) : this(action, path as Any?, socket, 2)

    override fun run() {
        // Kinds outside 0 to 5 match no branch, and the task does nothing.
        when (kind) {
            0 -> { // YouTube 封面 fallback
                val query = query as String
                val service = secondary as MediaNotificationListenerService
                val pkg = primary as String
                var thumbUrl = ""
                try {
                    // ── 1. 搜尋 YouTube ────────────────────────────────────
                    val encoded = URLEncoder.encode(query, "UTF-8")
                    val html = service.downloadText(
                        "${ServerUrls.youtubeUrl}/results?search_query=$encoded"
                    )
                    // The query is URL-encoded into the search path, and a null or empty page ends
                    // the task early; the finally block still clears the pending query.
                    if (html.isNullOrEmpty()) return

                    // Takes only the first "videoId" entry in the page, which must be exactly 11
                    // letters, digits, underscores or hyphens; no match logs a warning and ends
                    // the task.
                    val videoId = Regex("\"videoId\":\"([A-Za-z0-9_-]{11})\"")
                        .find(html)?.groupValues?.getOrNull(1)
                    if (videoId.isNullOrEmpty()) {
                        Log.w("MediaNotifListener", "YT fetch: no videoId found for query=$query")
                        return
                    }

                    // ── 2. 下載並快取 hqdefault 縮圖 ──────────────────────
                    thumbUrl = "${ServerUrls.youtubeThumbUrl}/vi/$videoId/hqdefault.jpg"
                    // Downloads the hqdefault JPEG for that id; a null or zero-length result
                    // counts as a failure, and nothing is cached or sent.
                    val bytes = service.downloadBytes(thumbUrl)
                    if (bytes == null || bytes.isEmpty()) {
                        Log.w("MediaNotifListener", "YT fetch: failed to download thumb for $videoId")
                        return
                    }
                    // NO_WRAP keeps the Base64 text on one line so it can sit inside a data URI;
                    // for example, bytes FF D8 FF encode to /9j/ after the data:image/jpeg;base64,
                    // prefix.
                    val b64     = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    val dataUri = "data:image/jpeg;base64,$b64"

                    // 快取並直接推送
                    service.artworkByPackage[pkg] = dataUri
                    // The artwork is cached under the notifying package before it is pushed, so
                    // artworkByPackage holds it even if sending throws; only the data URI is
                    // passed, and the other three arguments are null.
                    SocketService.getInstance(service)
                        .sendArtwork(null, null, dataUri, null)

                } catch (e: Exception) {
                    // Any exception is only logged, and this branch never retries.
                    Log.w("MediaNotifListener", "YT fetch error for query=$query", e)
                } finally {
                    // 無論成敗，清除 pending 旗標
                    service.youtubeQueries.remove(query)
                }
            }
            1 -> {
                // Branch 1 sends the file only if prepareUsbForLibrary returns true for the
                // "video_download" reason; a null url makes url!! throw, and the catch logs it.
                val socket = primary as SocketManager
                val library = secondary as LibraryService
                val url = query as String?
                try {
                    if (socket.prepareUsbForLibrary("video_download")) {
                        library.sendVideoFileToApp(url!!)
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", " [/media] Exception calling sendVideoFileToApp()", e)
                }
            }
            2 -> {
                // Branch 2: "start" opens library playback for path with false as the second
                // argument, and "stop" stops library streams through the camera source manager.
                // Any other action, null included, is only logged.
                val action = query as String?
                val path = primary as String?
                val socket = secondary as SocketManager
                try {
                    val sourceManager = CameraSourceManager.getInstance(socket.appContext)
                    if (action == "start") {
                        socket.startLibrary(path, false) 
                    } else if (action == "stop") {
                        socket.stopLibraryStreams(sourceManager, true)
                    } else {
                        Log.w("SocketManager", " [/media] Unknown library_open action: $action")
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling library_open", e)
                }
            }
            3 -> { // UCAM_ARBITER library 恢復 task
                // Branch 3: with an active path, the playback camera is force-stopped before
                // library playback is prepared again for that path; with no path, only the USB
                // side is prepared. Both calls use the "ucam_preempted" reason.
                val camera = primary as PlaybackCamera
                val activePath = query as String?
                val socket = secondary as SocketManager
                try {
                    if (activePath != null) {
                        camera.forceStop()
                        socket.prepareLibraryPlayback(activePath, "ucam_preempted")
                    } else {
                        socket.prepareUsbForLibrary("ucam_preempted")
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", " [UCAM_ARBITER] Library recovery after UCAM preempted failed", e)
                }
            }
            4 -> {
                val action = query as String?
                val socket = primary as SocketManager
                // This branch has no try block, so exceptions from these socket calls, or a failed
                // cast of secondary, leave run to whoever runs the task.
                val sourceManager = CameraSourceManager.getInstance(socket.appContext)
                // "stop" tears down both streamers; any other action needs secondary to be an
                // CameraSource, which picks the extra-camera or CVBS source.
                if (action == "stop") {
                    socket.stopCvbsStreamer()
                    socket.stopExtraCameraStreamer()
                } else {
                    val request = secondary as CameraSource
                    if (request.isExtraCamera) {
                        socket.startExtraCameraSource(sourceManager, request)
                    } else {
                        socket.startCvbsSource(sourceManager, request)
                    }
                }
            }
            5 -> {
                // Branch 5 passes the context, the query string and the broadcast's PendingResult
                // straight to SoldenoVisionReceiver.claim, with no exception handling added here.
                SoldenoVisionReceiver.claim(
                    primary as Context,
                    query as String,
                    secondary as BroadcastReceiver.PendingResult,
                )
            }
        }
    }
}
