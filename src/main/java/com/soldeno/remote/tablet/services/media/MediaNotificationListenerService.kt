package com.soldeno.remote.tablet.services.media

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import android.util.Log
import app.media.DispatchTask
import app.media.MaintenanceTask
import app.media.MetadataCallback
import app.media.PlaybackPositionPoller
import app.media.ServiceActionTask
import app.media.ThumbnailRetryTask
import app.socket.SocketManager
import com.soldeno.remote.tablet.services.tracking.TrackingReporter
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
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
    @Volatile var repeatEnabled = false

    var lastPlaybackState: Int? = null
    var lastPositionMs: Long? = null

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

    /** Reports go to the phone (media_control enable / media_report_enable). */
    @Volatile var reportingEnabled = false

    /** Per tracked package: its metadata callback and position poller, to take back on drop. */
    private val sessionHooks: MutableMap<String, Pair<MediaController.Callback, Runnable>> = ConcurrentHashMap()

    fun startReporting() {
        reportingEnabled = true
        mainHandler.post(ServiceActionTask(this, 1))
        refreshActiveSessions(this)
        sendCurrentState(true)
    }

    fun stopReporting() {
        reportingEnabled = false
        notificationScanTask?.let { mainHandler.removeCallbacks(it) }
        notificationScanScheduled = false
        controllersByPackage.keys.toList().forEach { dropSession(it) }
    }

    fun enablePolling() = startReporting()

    fun disablePolling() = stopReporting()

    fun triggerKeepAlive() {
        if (!reportingEnabled) startReporting()
    }

    fun triggerSync(force: Boolean) {
        mainHandler.post { sendCurrentState(force) }
    }

    fun refresh(force: Boolean) {
        refreshActiveSessions(this)
        sendCurrentState(force)
    }

    fun sendCurrentState(force: Boolean) {
        activePackage?.let { controllersByPackage[it] }?.let { sendStateForController(it, force) }
    }

    fun sendStateForController(controller: MediaController, force: Boolean) {
        if (!reportingEnabled && !force) return
        val metadata = controller.metadata
        val state = controller.playbackState
        SocketManager.getInstance(this).sendMediaInfo(
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST),
            null,
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE),
            controller.packageName,
            state?.position,
            artworkByPackage[controller.packageName],
            metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.takeIf { it > 0L },
            album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM),
            isPlaying = state?.let { it.state == PlaybackState.STATE_PLAYING },
        )
    }

    /** Artwork of the media session the notification belongs to, or null. */
    fun artworkFromMediaSession(notification: Notification, title: String?, artist: String?, album: String?): Bitmap? {
        val token = notification.extras.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION) ?: return null
        val metadata = MediaController(this, token).metadata ?: return null
        return extractArtwork(metadata)
    }

    /** A media app's notification: its artwork (from the session, or YouTube without one), then the sessions again. */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val n = sbn.notification
        if (n?.category == Notification.CATEGORY_TRANSPORT) {
            val title = n.extras.getString(Notification.EXTRA_TITLE)
            val artist = n.extras.getString(Notification.EXTRA_TEXT)
            val album = n.extras.getString(Notification.EXTRA_SUB_TEXT)
            if (n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
                mainHandler.post(ThumbnailRetryTask(Ref.IntRef(), this, n, title, artist, album))
            } else if (!title.isNullOrBlank() && n.getLargeIcon() == null) {
                val query = listOfNotNull(title, artist).joinToString(" ")
                if (youtubeQueries.add(query)) Thread(DispatchTask(this, query, sbn.packageName)).start()
            }
            mainHandler.post(MaintenanceTask(0))
        }
        UcamPresenceMonitor.getInstance(this).onNotificationPosted(sbn)
        TrackingReporter.onNotificationPosted(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.notification?.category == Notification.CATEGORY_TRANSPORT) mainHandler.post(MaintenanceTask(0))
        UcamPresenceMonitor.getInstance(this).onNotificationRemoved(sbn)
    }

    /** Stops tracking [pkg]'s session: its poller ends and its callback goes. */
    private fun dropSession(pkg: String) {
        val controller = controllersByPackage.remove(pkg)
        sessionHooks.remove(pkg)?.let { (callback, poller) ->
            controller?.unregisterCallback(callback)
            mainHandler.removeCallbacks(poller)
        }
    }

    fun scanUcamNotifications(reason: String) {
        UcamPresenceMonitor.getInstance(this).onActiveUcamNotifications(activeNotifications ?: emptyArray())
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

        /** Tracks the active media sessions: new ones get a metadata callback and a poller, gone ones are dropped. */
        @JvmStatic
        fun refreshActiveSessions(service: MediaNotificationListenerService) {
            val controllers = try {
                (service.getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager)
                    .getActiveSessions(ComponentName(service, MediaNotificationListenerService::class.java))
            } catch (e: SecurityException) {
                Log.w(TAG, "No notification access, cannot read media sessions", e)
                return
            }
            val live = controllers.associateBy { it.packageName }
            (service.controllersByPackage.keys - live.keys).forEach { service.dropSession(it) }
            for ((pkg, controller) in live) {
                // the playing app becomes the active one before its poller's first tick
                if (controller.playbackState?.state == PlaybackState.STATE_PLAYING) {
                    service.mainHandler.post(app.camera.DispatchTask(service, pkg, 2))
                }
                if (!service.controllersByPackage.containsKey(pkg)) {
                    // built per change, so the artwork goes with the artist and album of the metadata that changed
                    val callback = object : MediaController.Callback() {
                        override fun onMetadataChanged(metadata: MediaMetadata?) = MetadataCallback(service,
                            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST),
                            metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM)).onMetadataChanged(metadata)
                    }
                    val poller = PlaybackPositionPoller(controller, service, pkg)
                    service.controllersByPackage[pkg] = controller
                    service.sessionHooks[pkg] = callback to poller
                    controller.registerCallback(callback, service.mainHandler)
                    service.mainHandler.post(poller)
                }
            }
        }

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
