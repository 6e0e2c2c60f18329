package com.soldeno.remote.tablet.services.telemetry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.soldeno.remote.tablet.core.PairingHelper
import com.soldeno.remote.tablet.core.ServerUrls
import com.soldeno.remote.tablet.services.location.LocationService
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject

/**
 * Reporter telemetry của head unit.
 *
 * Giữ socket `/telemetry` (reconnection vô hạn 1→10s), auth
 * `head_unit`, và nhịp gửi `vehicle_telemetry` do [TelemetryPolicy]
 * quyết định. Việc THU THẬP ở [CarCanbus]/[CarTpms] và được khởi chạy
 * khi `start()`.
 *
 * Có thêm event sleep/wake theo bật/tắt màn hình và dùng tabletKey
 * chung với pairing.
 */
object TelemetryReporter {

    private const val TAG = "TelemetryReporter"
    private const val NAMESPACE = "/telemetry"
    private const val AUTH_TIMEOUT_MS = 10_000L
    private const val REJECTED_RETRY_MS = 60_000L

    /**
     * Socket state, lastSent and all timers are only touched on this one thread. authOk is
     * volatile as well.
     */
    private val thread = HandlerThread("telemetry").apply { start() }
    private val handler = Handler(thread.looper)

    private var socket: Socket? = null
    @Volatile
    private var authOk = false

    private var deviceId: String? = null
    private var tabletId: String? = null
    private var context: Context? = null
    private var screenReceiver: BroadcastReceiver? = null

    /** Mốc gửi gần nhất cho [TelemetryPolicy]. Truy cập trên luồng reporter. */
    private var lastSent: TelemetryPolicy.Sent? = null

    private val tick = object : Runnable {
        override fun run() {
            reportIfNeeded()
            handler.postDelayed(this, TelemetryPolicy.CHECK_INTERVAL_MS)
        }
    }

    /**
     * A single instance is kept so removeCallbacks can cancel a pending auth retry.
     */
    private val authenticate = Runnable { sendAuthenticate() }

    /**
     * Khởi chạy collector và socket `/telemetry` cho tablet đã pair,
     * trên luồng reporter.
     */
    fun start(ctx: Context, tabletId: String, deviceId: String): Boolean {
        // Returns whether the work was queued, not whether the connection succeeded.
        return handler.post {
            val app = ctx.applicationContext
            CarCanbus.start(app)
            CarTpms.start(app)
            listenScreen(app)
            // With the same ids and an existing socket, the current connection is kept. Collectors
            // and the screen listener are still (re)started above.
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
            // socket.io callbacks run on its own threads, so every handler is posted to the
            // reporter thread.
            sock.on(Socket.EVENT_CONNECT) {
                handler.post {
                    // Every new connection must authenticate again before telemetry is sent.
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
                        // The socket is re-read when this runs, and connect is skipped if it is
                        // already connected, so a replaced or reconnected socket is not connected
                        // twice.
                        handler.postDelayed({ socket?.takeIf { !it.connected() }?.connect() }, 5_000)
                    }
                }
            }
            socket = sock
            sock.connect()

            // Removing before posting keeps a single tick chain. Otherwise repeated start calls
            // would tick faster than 1 s.
            handler.removeCallbacks(tick)
            handler.post(tick)
        }
    }

    /** Dừng reporter: hủy tick, gỡ socket, quên thông tin thiết bị. */
    fun stop(): Boolean {
        return handler.post {
            handler.removeCallbacks(tick)
            closeSocket()
            deviceId = null
            tabletId = null
        }
    }

    private fun closeSocket() {
        // Cancels any auth retry so it cannot fire against the next socket.
        handler.removeCallbacks(authenticate)
        authOk = false
        // Mốc gửi cũ thuộc phiên socket cũ — phiên mới gửi ngay lần đầu.
        lastSent = null
        socket?.apply {
            // Listeners are removed first so this disconnect does not run the reconnect logic
            // above.
            off()
            disconnect()
            close()
        }
        socket = null
    }

    /** Nghe bật/tắt màn Android → emit head_unit_wake / head_unit_sleep. */
    private fun listenScreen(app: Context) {
        if (screenReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val wake = intent.action == Intent.ACTION_SCREEN_ON
                handler.post {
                    val s = socket
                    // Sleep/wake events are dropped, not queued, while not authenticated.
                    if (authOk && s != null && s.connected()) {
                        s.emit(if (wake) "head_unit_wake" else "head_unit_sleep")
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // On failure, screenReceiver stays null so the next start tries to register again.
        runCatching { app.registerReceiver(receiver, filter) }
            .onSuccess { screenReceiver = receiver }
            .onFailure { Log.w(TAG, "Không nghe được bật/tắt màn hình", it) }
    }

    private fun onAuthResponse(data: JSONObject?) {
        // Any response cancels the pending resend from sendAuthenticate.
        handler.removeCallbacks(authenticate)
        if (data?.optString("status") == "success") {
            authOk = true
            lastSent = null // gửi ngay ở tick kế tiếp sau khi xác thực
            return
        }
        authOk = false
        Log.w(TAG, "$NAMESPACE bị từ chối: ${data?.optString("code")} ${data?.optString("message")}")
        // Bị từ chối: thử xác thực lại sau 60s.
        handler.postDelayed(authenticate, REJECTED_RETRY_MS)
    }

    /**
     * Emit `vehicle_telemetry` khi [TelemetryPolicy] cho phép
     * (chạy mỗi 1s trên luồng reporter).
     */
    private fun reportIfNeeded() {
        val s = socket ?: return
        val ctx = context ?: return
        // A skipped tick leaves lastSent unchanged.
        if (!authOk || !s.connected()) return
        try {
            val snapshot = snapshot(ctx)
            val now = SystemClock.elapsedRealtime()
            if (TelemetryPolicy.shouldSend(lastSent, snapshot, now)) {
                s.emit("vehicle_telemetry", TelemetryPolicy.toJson(snapshot))
                lastSent = TelemetryPolicy.Sent(snapshot, now)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Gửi vehicle_telemetry lỗi", e)
        }
    }

    /**
     * Re-arms itself: if no auth_response arrives within AUTH_TIMEOUT_MS, it authenticates again.
     * When disconnected it returns without re-arming, and the connect handler sends it later.
     */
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

    /**
     * Chụp trạng thái xe. Tốc độ lấy từ CAN, chưa có thì dùng tốc độ GPS.
     */
    internal fun snapshot(ctx: Context): TelemetrySnapshot = TelemetrySnapshot(
        battery = CarCanbus.battery,
        rangeKm = CarCanbus.rangeKm,
        kmh = CarCanbus.speedKmh ?: LocationService.getInstance(ctx).gpsSpeedKmh(),
        gear = CarCanbus.gear,
        tires = CarTpms.tires,
    )

}
