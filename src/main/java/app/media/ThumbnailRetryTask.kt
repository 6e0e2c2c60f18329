/*
 * Retries reading artwork from the media session every 500 ms, stopping at success or after five
 * attempts on the shared counter. On success it sends the artwork with artist, album and session
 * duration over SocketService.
 */
package app.media

import android.app.Notification
import app.socket.SocketService
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import kotlin.jvm.internal.Ref

class ThumbnailRetryTask(
    val retryCount: Ref.IntRef,
    val service: MediaNotificationListenerService,
    val notification: Notification,
    val title: String?,
    val artist: String?,
    val album: String?,
) : Runnable {
    override fun run() {
        // The counter is a caller-owned Ref.IntRef checked before incrementing, so values 0 to 4
        // allow a try; a fresh counter gives five attempts, shared by every task using it.
        if (retryCount.element >= 5) return  // hard cap：max 5 次 retry

        retryCount.element++

        val art = service.artworkFromMediaSession(notification,title,artist,album)

        if (art != null) {
            val dataUri = MediaNotificationListenerService.bitmapToDataUri(art)
            val durationFromSession = service.durationFromMediaSession(notification)

            SocketService.getInstance(service)
                .sendArtwork(artist, album, dataUri, durationFromSession)
        } else {
            // 還是沒拿到，排下一次（總共最多 5 次 retry）
            service.mainHandler.postDelayed(this, 500L)
        }
    }
}
