package com.soldeno.remote.tablet.services.media

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import android.util.Log
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Watches the media apps' sessions and notifications and reports what is playing to the phone.
 * The running listener is [activeService]; its work runs on [mainHandler].
 */
class MediaNotificationListenerService : NotificationListenerService() {

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** Package of the media app whose session is reported. */
    @Volatile var activePackage: String? = null

    /** The phone that asked for media reports (media_control enable), or null. */
    @Volatile var requestingDeviceId: String? = null

    /** Media controllers of the active sessions, by package. */
    val controllersByPackage: MutableMap<String, MediaController> = ConcurrentHashMap()

    /** Artwork data URIs already found, by package. */
    val artworkByPackage: MutableMap<String, String> = ConcurrentHashMap()

    /** Queries whose YouTube artwork lookup is still running. */
    val youtubeQueries: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Loop the current track (repeat command). */
    @Volatile var pollingEnabled = false

    var lastPlaybackState: Int? = null
    var lastDurationMs: Long? = null

    var notificationScanScheduled = false
    var notificationScanTask: Runnable? = null

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    override fun onListenerConnected() {
        super.onListenerConnected()
        activeService = this
    }

    override fun onListenerDisconnected() {
        if (activeService === this) activeService = null
        super.onListenerDisconnected()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MEDIA_REPORT_ENABLE -> mainHandler.post { startReporting() }
            ACTION_MEDIA_REPORT_DISABLE -> mainHandler.post { stopReporting() }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /** Seeks the active media app; the position comes in seconds. */
    fun seekTo(positionSeconds: Int) {
        val controller = activePackage?.let { controllersByPackage[it] }
        if (controller == null) {
            Log.w(TAG, "No active media session to seek")
            return
        }
        controller.transportControls.seekTo(positionSeconds * 1000L)
    }

    fun startReporting(): Unit = TODO("media-report job: start reporting the playing media")

    fun stopReporting(): Unit = TODO("media-report job: stop reporting")

    fun enablePolling(): Unit = TODO("media-report job: media_report_enable")

    fun disablePolling(): Unit = TODO("media-report job: media_report_disable")

    fun triggerKeepAlive(): Unit = TODO("media-report job: media_report_keepalive")

    fun triggerSync(force: Boolean): Unit = TODO("media-report job: sync_state")

    fun refresh(force: Boolean): Unit = TODO("media-report job: refresh the reported state")

    fun sendCurrentState(force: Boolean): Unit = TODO("media-report job: send the current state")

    fun sendStateForController(controller: MediaController, force: Boolean): Unit =
        TODO("media-report job: send one session's state")

    fun artworkFromMediaSession(notification: Notification, title: String?, artist: String?, album: String?): Bitmap? =
        TODO("media-report job: artwork of the notification's media session")

    fun scanUcamNotifications(reason: String) {
        UcamPresenceMonitor.getInstance(this).onActiveUcamNotifications(activeNotifications ?: emptyArray())
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        UcamPresenceMonitor.getInstance(this).onNotificationPosted(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        UcamPresenceMonitor.getInstance(this).onNotificationRemoved(sbn)
    }

    /** Duration in ms of the media session the notification belongs to, or null. */
    fun durationFromMediaSession(notification: Notification): Long? {
        val token = notification.extras.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION) ?: return null
        val metadata = MediaController(this, token).metadata ?: return null
        return metadata.getLong(MediaMetadata.METADATA_KEY_DURATION).takeIf { it > 0L }
    }

    /** The body of a GET on [url] as text, or null on any failure. */
    fun downloadText(url: String): String? = download(url)?.toString(Charsets.UTF_8)

    /** The body of a GET on [url], or null on any failure. */
    fun downloadBytes(url: String): ByteArray? = download(url)

    private fun download(url: String): ByteArray? =
        try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Download failed: $url", e)
            null
        }

    companion object {
        private const val TAG = "MediaNotifListener"

        const val ACTION_MEDIA_REPORT_ENABLE = "com.soldeno.remote.tablet.MEDIA_REPORT_ENABLE"
        const val ACTION_MEDIA_REPORT_DISABLE = "com.soldeno.remote.tablet.MEDIA_REPORT_DISABLE"

        /** The connected listener, or null while notification access is off. */
        @JvmStatic
        @Volatile
        var activeService: MediaNotificationListenerService? = null
            private set

        @JvmStatic
        fun refreshActiveSessions(service: MediaNotificationListenerService): Unit =
            TODO("media-report job: track the active media sessions")

        /** The bitmap as a `data:image/jpeg;base64,…` URI. */
        @JvmStatic
        fun bitmapToDataUri(bitmap: Bitmap): String {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }

        @JvmStatic
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) return null
            if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
            val width = drawable.intrinsicWidth.coerceAtLeast(1)
            val height = drawable.intrinsicHeight.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        /** The artwork in the metadata: art, album art or display icon, whichever is present. */
        @JvmStatic
        fun extractArtwork(metadata: MediaMetadata): Bitmap? =
            metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
                ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
    }
}
