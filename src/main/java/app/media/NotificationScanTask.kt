/*
 * Runs one of two self-rescheduling polling loops, chosen by kind. Kind 0 walks the active
 * notifications of a MediaNotificationListenerService and keeps only transport-category ones. For
 * each, it turns the large icon or picture into a data URI cached per package and tries to read
 * the session metadata; it then refreshes active sessions and reposts itself on the service's main
 * handler after 5 seconds. Any other kind runs the TalreRoController watchdog and reposts itself
 * on the controller's handler every second. Both loops repost from a finally block, so errors
 * never end them; stopping needs this task's callbacks removed from the handler.
 */
package app.media

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Build
import android.os.Parcelable
import android.service.notification.StatusBarNotification
import android.util.Log
import app.talrero.TalreRoController
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService

/**
 * kind 0 is the media-notification scan with a MediaNotificationListenerService owner; any other
 * kind is the TalreRoController watchdog.
 */
class NotificationScanTask(val owner: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // 保底輪詢：每 5 秒檢查一次媒體通知並刷新 active sessions，再 postDelayed 自身排下次
            val service = owner as MediaNotificationListenerService
                try {
                    // A null array from activeNotifications is treated as no notifications, and
                    // only CATEGORY_TRANSPORT entries are processed.
                    val active = service.activeNotifications ?: emptyArray()
                    val mediaNotifications: List<StatusBarNotification> = active.filter {
                        it.notification?.category == Notification.CATEGORY_TRANSPORT
                    }

                    if (mediaNotifications.isNotEmpty()) {
                        for (sbn in mediaNotifications) {
                            val pkg = sbn.packageName
                            val n = sbn.notification
                            val extras = n.extras

                            // basic title / text
                            val title = extras.getString(Notification.EXTRA_TITLE)
                            // Text falls back from EXTRA_TEXT to the sub text and then the info
                            // text, so it is null only when all three are missing.
                            val text = extras.getString(Notification.EXTRA_TEXT)
                                ?: extras.getString(Notification.EXTRA_SUB_TEXT)
                                ?: extras.getString(Notification.EXTRA_INFO_TEXT)

                            // large/icon bitmap
                            val raw: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // On Android 13 and later, the CompatHelper getters are tried in
                                // this order: large-icon bitmap, picture bitmap, large icon.
                                // Earlier versions read the same extras untyped, keep only Bitmap
                                // or Icon values, and try the large icon before the picture.
                                CompatHelper.getLargeIconBitmap(extras)
                                    ?: CompatHelper.getPictureBitmap(extras)
                                    ?: CompatHelper.getLargeIcon(extras)
                            } else {
                                when (val large = extras.get(Notification.EXTRA_LARGE_ICON)) {
                                    is Bitmap -> large
                                    is Icon -> large
                                    else -> when (val picture = extras.get(Notification.EXTRA_PICTURE)) {
                                        is Bitmap -> picture
                                        is Icon -> picture
                                        else -> null
                                    }
                                }
                            }
                            // An Icon is converted by loading its drawable with the service as
                            // context; a failure there only drops this notification's artwork, and
                            // the loop continues.
                            val bitmap: Bitmap? = when (raw) {
                                is Bitmap -> raw
                                is Icon -> {
                                    try {
                                        MediaNotificationListenerService.drawableToBitmap(raw.loadDrawable(service))
                                    } catch (e: Exception) {
                                        Log.w("MediaNotifListener", "Failed to convert Icon to Bitmap", e)
                                        null
                                    }
                                }
                                else -> null
                            }

                            // encode bitmap -> data URI
                            val thumbnail = bitmap?.let { MediaNotificationListenerService.bitmapToDataUri(it) }
                            // The cached artwork is replaced only when a thumbnail was produced,
                            // so a notification without an image keeps the package's previous
                            // entry.
                            if (thumbnail != null) service.artworkByPackage[pkg] = thumbnail

                            // media session token + try to read metadata
                            val token = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                CompatHelper.getMediaSessionToken(extras) ?: CompatHelper.getMediaSessionToken(extras)
                            } else {
                                // Before Android 13, the token is read from EXTRA_MEDIA_SESSION,
                                // and a stored value that is not a MediaSession.Token is treated
                                // as absent.
                                val t = extras.getParcelable<android.os.Parcelable>(Notification.EXTRA_MEDIA_SESSION)
                                    ?.let { if (it is MediaSession.Token) it else null }
                                t ?: run {
                                    val bt = extras.getParcelable<android.os.Parcelable>(Notification.EXTRA_MEDIA_SESSION)
                                    if (bt is MediaSession.Token) bt else null
                                }
                            }

                            var mediaTitle: String? = null
                            if (token != null) {
                                try {
                                    // A new MediaController is built from the token on each pass
                                    // to read the current metadata; errors are logged per package
                                    // and do not stop the scan of later notifications.
                                    val controller = MediaController(service, token)
                                    val meta = controller.metadata
                                    mediaTitle = meta?.getString(android.media.MediaMetadata.METADATA_KEY_TITLE)
                                    val mArtist = meta?.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST)
                                        ?: meta?.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                                } catch (e: Exception) {
                                    Log.w("MediaNotifListener", "Diag: Failed to read MediaSession for $pkg", e)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("MediaNotifListener", "Diag: error while inspecting notifications", e)
                } finally {
                    // refresh service context & re-schedule next diag
                    MediaNotificationListenerService.refreshActiveSessions(service)
                    // Runs in finally, so the same task instance is queued again 5000 ms later
                    // even after an exception.
                    service.mainHandler.postDelayed(this, 5000L)
                }
            }
            else -> {
               // watchdog 巡邏：每 1 秒執行一次（自排程）
            val controller = owner as TalreRoController
                try {
                   // The watchdog branch logs any exception from runWatchdog and still reposts
                   // itself on the controller's handler after 1000 ms.
                   TalreRoController.runWatchdog(controller)
                } catch (e: Exception) {
                    Log.w("A8TalreRo", "Watchdog error", e)
                } finally {
                    controller.handler.postDelayed(this, 1000)
                }
            }
        }
    }
}
