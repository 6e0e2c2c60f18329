package com.soldeno.remote.tablet.services.tracking

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.util.Log
import com.soldeno.remote.tablet.core.PairingHelper
import com.soldeno.remote.tablet.core.ServerUrls
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject

/**
 * Reporter hành trình của head unit, anh em của TelemetryReporter.
 *
 * Giữ socket `/tracking` (reconnection vô hạn 1→10s), auth `head_unit`. Fix GPS của xe đi qua
 * [TrackSampler]; điểm nó chọn được gửi `track_point`, notification dẫn đường của Google Maps
 * được gửi `nav_info` ([NavNotificationParser]). Tên event và payload do dự án chọn (README).
 */
object TrackingReporter {

    private const val TAG = "TrackingReporter"
    private const val NAMESPACE = "/tracking"
    private const val AUTH_TIMEOUT_MS = 10_000L
    private const val REJECTED_RETRY_MS = 60_000L

    /** Socket state, the sampler and all timers are only touched on this one thread. */
    private val thread = HandlerThread("tracking").apply { start() }
    private val handler = Handler(thread.looper)

    private var socket: Socket? = null
    @Volatile
    private var authOk = false

    private var deviceId: String? = null
    private var tabletId: String? = null
    private var context: Context? = null
    private var screenReceiver: BroadcastReceiver? = null
    private var locationListener: LocationListener? = null

    private var sampler = TrackSampler()

    private val authenticate = Runnable { sendAuthenticate() }

    /**
     * Khởi chạy nghe GPS và socket `/tracking` cho tablet đã pair, trên luồng reporter.
     */
    @JvmStatic
    fun initSession(ctx: Context, tabletId: String, deviceId: String): Boolean {
        // Returns whether the work was queued, not whether the connection succeeded.
        return handler.post {
            val app = ctx.applicationContext
            listenScreen(app)
            listenLocation(app)
            if (socket != null && this.deviceId == deviceId && this.tabletId == tabletId) return@post
            closeSocket()
            context = app
            this.deviceId = deviceId
            this.tabletId = tabletId

            val options = IO.Options().apply {
                transports = arrayOf(WebSocket.NAME)
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE
                reconnectionDelay = 1_000
                reconnectionDelayMax = 10_000
            }
            val sock = IO.socket(ServerUrls.baseUrl + NAMESPACE, options)
            sock.on(Socket.EVENT_CONNECT) {
                handler.post {
                    authOk = false
                    sendAuthenticate()
                }
            }
            sock.on("auth_response") { args ->
                handler.post { onAuthResponse(args.firstOrNull() as? JSONObject) }
            }
            sock.on(Socket.EVENT_DISCONNECT) { args ->
                val reason = args.firstOrNull()?.toString()
                handler.post {
                    authOk = false
                    Log.w(TAG, "$NAMESPACE ngắt: $reason")
                    // Server chủ động ngắt thì client không tự kết nối lại — thử lại sau 5s.
                    if (reason == "io server disconnect") {
                        handler.postDelayed({ socket?.takeIf { !it.connected() }?.connect() }, 5_000)
                    }
                }
            }
            socket = sock
            sock.connect()
        }
    }

    /** Chế độ LIVE: [TrackSampler] lấy điểm dày hơn. */
    @JvmStatic
    fun setLiveMode(enabled: Boolean): Boolean = handler.post { sampler.live = enabled }

    /** Notification của Google Maps → `nav_info` khi đọc được quãng và thời gian còn lại. */
    fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != NavNotificationParser.GOOGLE_MAPS) return
        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
        val now = System.currentTimeMillis()
        handler.post {
            val nav = NavNotificationParser.parse(title, text, subText, now) ?: return@post
            emit("nav_info", JSONObject().apply {
                put("instruction", nav.instruction)
                put("turnDistance", nav.turnDistance)
                put("remainingSec", nav.remainingSec)
                put("remainingKm", nav.remainingKm)
                put("eta", nav.eta)
            })
        }
    }

    private fun closeSocket() {
        handler.removeCallbacks(authenticate)
        authOk = false
        socket?.apply {
            off()
            disconnect()
            close()
        }
        socket = null
    }

    /** Nghe fix GPS của xe trên luồng reporter; không có quyền thì thử lại ở lần init sau. */
    private fun listenLocation(app: Context) {
        if (locationListener != null) return
        val listener = LocationListener { onFix(it) }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, thread.looper) }
            .onSuccess { locationListener = listener }
            .onFailure { Log.w(TAG, "Không nghe được GPS", it) }
    }

    /** Mỗi fix qua [TrackSampler]; điểm nó chọn → `track_point` kèm cờ started/stopped. */
    private fun onFix(loc: Location) {
        val out = sampler.offer(TrackSampler.Fix(
            loc.time, loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else null,
            if (loc.hasSpeed()) loc.speed * 3.6f else null,
            if (loc.hasBearing()) loc.bearing else null,
        ))
        val p = out.point ?: return
        emit("track_point", JSONObject().apply {
            put("t", p.t)
            put("lat", p.lat)
            put("lng", p.lng)
            put("acc", p.acc)
            put("kmh", p.kmh)
            put("bearing", p.bearing)
            put("started", out.started)
            put("stopped", out.stopped)
        })
    }

    /** Dropped, not queued, while not authenticated. */
    private fun emit(event: String, data: JSONObject? = null) {
        val s = socket
        if (authOk && s != null && s.connected()) {
            if (data != null) s.emit(event, data) else s.emit(event)
        }
    }

    /** Nghe bật/tắt màn Android → emit head_unit_wake / head_unit_sleep, như telemetry. */
    private fun listenScreen(app: Context) {
        if (screenReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val wake = intent.action == Intent.ACTION_SCREEN_ON
                handler.post { emit(if (wake) "head_unit_wake" else "head_unit_sleep") }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        runCatching { app.registerReceiver(receiver, filter) }
            .onSuccess { screenReceiver = receiver }
            .onFailure { Log.w(TAG, "Không nghe được bật/tắt màn hình", it) }
    }

    private fun onAuthResponse(data: JSONObject?) {
        handler.removeCallbacks(authenticate)
        if (data?.optString("status") == "success") {
            authOk = true
            return
        }
        authOk = false
        Log.w(TAG, "$NAMESPACE bị từ chối: ${data?.optString("code")} ${data?.optString("message")}")
        // Bị từ chối: thử xác thực lại sau 60s.
        handler.postDelayed(authenticate, REJECTED_RETRY_MS)
    }

    /** Re-arms itself: without an auth_response within AUTH_TIMEOUT_MS it authenticates again. */
    private fun sendAuthenticate() {
        val s = socket ?: return
        val ctx = context ?: return
        if (!s.connected()) return
        val data = JSONObject().apply {
            put("deviceId", deviceId)
            put("deviceType", "head_unit")
            put("tabletId", tabletId)
            put("tabletKey", PairingHelper.getOrCreateTabletKey(ctx))
            put("uptimeMs", SystemClock.elapsedRealtime())
        }
        s.emit("authenticate", data)
        handler.removeCallbacks(authenticate)
        handler.postDelayed(authenticate, AUTH_TIMEOUT_MS)
    }
}
