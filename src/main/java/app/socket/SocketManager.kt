package app.socket

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.core.content.ContextCompat
import app.camera.CameraStreamer
import app.camera.DeviceHelper
import app.camera.DispatchTask
import app.camera.FunctionDispatch1
import app.camera.IntCallbackRunnable
import app.camera.NamedThreadFactory
import app.camera.OutputOwner
import app.camera.startPublisher
import app.camera2.CameraSource
import app.camera2.CameraSettingsService
import app.camera2.CameraSourceManager
import app.camera2.PlaybackCamera
import app.camera2.PreviewFrameListener
import app.obralin.DeferredCall
import app.obralin.ExtraCameraStreamer
import app.obralin.StartCapturerTask
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.AutoUpdateService
import com.soldeno.remote.tablet.core.ServerUrls
import com.soldeno.remote.tablet.services.library.LibraryService
import com.soldeno.remote.tablet.services.location.CarLocationReportPolicy
import com.soldeno.remote.tablet.services.ucam.UcamArbiterPolicy
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService
import events.UsbErrorListener
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket.io client for the backend: one socket per namespace (/pairing, /control, /camera, /media,
 * /map) on ServerUrls.baseUrl, the listeners that handle their events, and the emits the services
 * send back to the phone.
 */
class SocketManager(context: Context) : UsbErrorListener {

    @JvmField val appContext: Context = context.applicationContext
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /** camera_open requests, one at a time, apart from the library requests on [executor]. */
    @JvmField val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /** The 30 s car-location loop runs on its own thread. */
    @JvmField val mapHandler = Handler(HandlerThread("socket-map").apply { start() }.looper)

    @JvmField @Volatile var deviceId: String? = null
    @JvmField @Volatile var tabletId: String? = null
    /** Set by connect(); the disconnect handlers only reconnect while it is set. */
    @JvmField @Volatile var sessionActive = false

    @JvmField @Volatile var pairingSocket: Socket? = null
    @JvmField @Volatile var controlSocket: Socket? = null
    @JvmField @Volatile var cameraSocket: Socket? = null
    @JvmField @Volatile var mediaSocket: Socket? = null
    @JvmField @Volatile var mapSocket: Socket? = null

    /** True once auth_response reported success on /control or /map. */
    @JvmField @Volatile var controlAuthed = false
    @JvmField @Volatile var mapAuthed = false
    @JvmField var controlRetryCount = 0
    @JvmField var mapRetryCount = 0
    @JvmField val controlRetryTask = SocketPeriodicTask(this, 0)
    @JvmField val mapPollTask = SocketPeriodicTask(this, 1)
    @JvmField val mapRetryTask = SocketPeriodicTask(this, 2)
    /** Timer of the 30-min re-authentication (AuthRefreshTask). */
    @JvmField var authRefreshTimer: Timer? = null
    @JvmField var lastSentReport: CarLocationReportPolicy.SentReport? = null

    /** Bumped on every camera_open, so a superseded request can give up. */
    @JvmField @Volatile var currentSession = 0
    @JvmField @Volatile var cameraOpenActive = false
    @JvmField @Volatile var cameraStartedAt = 0L
    /** True while the phone has the A6 library open. */
    @JvmField @Volatile var a6LibraryOpen = false
    @JvmField @Volatile var libraryOpenActive = false
    @JvmField @Volatile var libraryReopenNeeded = false
    @JvmField @Volatile var libraryRecoveryAttempts = 0
    @Volatile private var lastPhoneActivityAt = 0L
    /** Set by the auth success of /camera and /media, cleared when they disconnect. */
    @JvmField @Volatile var cameraAuthed = false
    @JvmField @Volatile var mediaAuthed = false
    /** The camera_open to run after /camera's next auth: one parked before it, or the open one. */
    @JvmField @Volatile var pendingCameraOpen: CameraOpenTask? = null
    /** The library_open start (its filter) to run after /media's next auth. */
    @Volatile private var pendingLibraryOpen: String? = null
    @Volatile private var libraryOpenPending = false

    /** pairing_success */
    @JvmField var pairingSuccessCallback: ((Map<String, Any?>) -> Unit)? = null
    /** /control command */
    @JvmField var commandCallback: ((String, Any?) -> Any?)? = null
    /** /map map_search */
    @JvmField var mapSearchCallback: ((Map<String, Any?>) -> Unit)? = null
    /** /control and /map auth state */
    @JvmField var authStateCallback: ((Boolean) -> Unit)? = null
    /** media_control enable/disable with the requesting device */
    @JvmField var mediaControlCallback: ((Boolean, String?) -> Any?)? = null
    /** pairing code shown by the pairing screen */
    @JvmField var pairingCodeCallback: ((String) -> Unit)? = null

    /** Connects with the stored pairing: all namespaces when paired, else only /pairing. */
    fun connectAll() {
        val prefs = appContext.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
        val tid = prefs.getString("tabletId", null)
        val did = prefs.getString("deviceId", null)
        if (prefs.getBoolean("isPaired", false) && !tid.isNullOrEmpty() && !did.isNullOrEmpty()) {
            connect(tid, did)
        } else if (!tid.isNullOrEmpty()) {
            connectPairingSocket(tid)
        }
    }

    fun connect(tabletId: String, deviceId: String) {
        this.tabletId = tabletId
        this.deviceId = deviceId
        sessionActive = true
        connectPairingSocket(tabletId)
        for (n in intArrayOf(3, 2, 5, 1)) connectNamespace(n)
    }

    fun connectPairingSocket(tabletId: String) {
        this.tabletId = tabletId
        connectNamespace(0)
    }

    /**
     * Opens (or reconnects) one namespace: 0 /pairing, 1 /map, 2 /camera, 3 /control, 5 /media, the
     * numbering ReconnectTask uses.
     */
    @Synchronized
    fun connectNamespace(n: Int) {
        val existing = when (n) {
            0 -> pairingSocket
            1 -> mapSocket
            2 -> cameraSocket
            3 -> controlSocket
            else -> mediaSocket
        }
        if (existing != null) {
            if (!existing.connected()) existing.connect()
            return
        }
        val name = when (n) {
            0 -> "/pairing"
            1 -> "/map"
            2 -> "/camera"
            3 -> "/control"
            else -> "/media"
        }
        val options = IO.Options().apply {
            transports = arrayOf(WebSocket.NAME)
            reconnection = true
            reconnectionDelay = 1_000
            reconnectionDelayMax = 10_000
        }
        val sock = IO.socket(ServerUrls.baseUrl + name, options)
        when (n) {
            0 -> {
                sock.on(Socket.EVENT_CONNECT, AuthEmitListener(sock, this, tabletId, 2))
                sock.on(Socket.EVENT_DISCONNECT, SocketEventListener(this, 0))
                sock.on("app_message", SocketEventListener(this, 1))
                sock.on("pairing_code", SocketEventListener(this, 23))
                sock.on("pairing_success", SocketEventListener(this, 24))
                pairingSocket = sock
            }
            1 -> {
                sock.on(Socket.EVENT_CONNECT, AuthEmitListener(sock, this, deviceId, 1))
                sock.on("auth_response", SocketEventListener(this, 19))
                sock.on("map_search", SocketEventListener(this, 20))
                sock.on("request_current_location", SocketEventListener(this, 21))
                sock.on(Socket.EVENT_DISCONNECT, SocketEventListener(this, 22))
                mapSocket = sock
            }
            2 -> {
                sock.on(Socket.EVENT_CONNECT, NamespaceAuthListener(this, sock, 0))
                sock.on("auth_response", SocketEventListener(this, 7))
                sock.on("camera_open", SocketEventListener(this, 8))
                sock.on(Socket.EVENT_DISCONNECT, SocketEventListener(this, 9))
                sock.on(Socket.EVENT_DISCONNECT) { cameraAuthed = false }
                cameraSocket = sock
            }
            3 -> {
                sock.on(Socket.EVENT_CONNECT, AuthEmitListener(sock, this, deviceId, 0))
                sock.on("auth_response", SocketEventListener(this, 2))
                sock.on("command", SocketEventListener(this, 3))
                sock.on("media_control", SocketEventListener(this, 4))
                sock.on("media_search", SocketEventListener(this, 5))
                sock.on(Socket.EVENT_DISCONNECT, SocketEventListener(this, 6))
                controlSocket = sock
            }
            else -> {
                sock.on(Socket.EVENT_CONNECT, NamespaceAuthListener(this, sock, 1))
                sock.on(Socket.EVENT_DISCONNECT, SocketEventListener(this, 10))
                sock.on(Socket.EVENT_DISCONNECT) { mediaAuthed = false }
                sock.on("auth_response", SocketEventListener(this, 11))
                sock.on("library_open", SocketEventListener(this, 12))
                sock.on("library_reload", SocketEventListener(this, 13))
                sock.on("library_capture", SocketEventListener(this, 14))
                sock.on("library_video_request", SocketEventListener(this, 15))
                sock.on("library_video_cancel", SocketEventListener(this, 16))
                sock.on("library_video_stop_playback", SocketEventListener(this, 17))
                sock.on("library_video_control", SocketEventListener(this, 18))
                mediaSocket = sock
            }
        }
        sock.connect()
    }

    /**
     * Delay before a dropped namespace is reconnected. The client reconnects by itself after a
     * transport loss, but not after the server closed the namespace.
     */
    fun disconnectTimeout(reason: String): Long = if (reason == "io server disconnect") 5_000L else 2_000L

    /** `app_message {type:"pairing_update_control"}` runs one update check now; other messages are logged. */
    fun handleAppMessage(data: JSONObject) {
        if (data.optString("type") == "pairing_update_control") {
            val intent = Intent(appContext, AutoUpdateService::class.java).setAction(AutoUpdateService.ACTION_CHECK_ONCE)
            ContextCompat.startForegroundService(appContext, intent)
        } else {
            Log.i("SocketManager", " [/pairing] app_message: $data")
        }
    }

    fun jsonToMap(json: JSONObject): LinkedHashMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = unwrap(json.opt(key))
        }
        return map
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** /camera authenticated: the parked or open camera_open runs (again) as the newest request. */
    fun replayPendingCameraOpen() {
        cameraAuthed = true
        val open = pendingCameraOpen ?: return
        cameraExecutor.execute(DispatchTask(open.again(++currentSession)::run, "camera_open replay", 3))
    }

    /** /media authenticated: the parked or open library_open start runs (again). */
    fun replayPendingLibraryOpen() {
        mediaAuthed = true
        if (libraryOpenPending) executor.execute { startLibrary(pendingLibraryOpen, false) }
    }

    /** Library requests from the phone; the library counts as viewed for a while after each. */
    fun markPhoneActivity() {
        lastPhoneActivityAt = System.currentTimeMillis()
    }

    /** True while the phone watches the live camera or uses the library (UcamArbiterPolicy). */
    fun isPhoneViewingAny(): Boolean {
        val now = System.currentTimeMillis()
        val rtc = WebRTCCameraService.getInstance(appContext)
        val live = UcamArbiterPolicy.isPhoneViewingLive(
            UcamArbiterPolicy.LiveSession(cameraOpenActive, cameraStartedAt, rtc.isPublishingOrStarting(),
                rtc.remoteViewerCount(), app.camera2.CameraStreamer.getInstance(appContext).streaming),
            now,
        )
        return live || UcamArbiterPolicy.isPhoneViewingLibrary(libraryOpenActive || a6LibraryOpen,
            lastPhoneActivityAt, LibraryService.getInstance(appContext).isVideoTransferInProgress(), now)
    }

    /** A USB error during the phone's live view: the USB camera is reopened and the preview restored. */
    override fun onUsbError(reason: String, origin: String?) {
        Log.w(TAG, "USB error: $reason (${origin ?: "camera"})")
        if (!cameraOpenActive) return
        executor.execute {
            val ucam = UcamPresenceMonitor.getInstance(appContext)
            if (ucam.isUcamActive) ucam.requestUcamExit(reason)
            val streamer = app.camera2.CameraStreamer.getInstance(appContext)
            // the recovery drops the frame callback: a running JPEG stream gets it back; a stream the
            // release stopped (UCAM made to exit for the phone) comes back by its camera_open run again
            if (CameraSettingsService.getInstance(appContext).recoverUsbPreview(reason)) when {
                streamer.streaming -> {
                    UvcCamera.z = PreviewFrameListener(streamer)
                    UvcCamera.f().m()
                }
                !WebRTCCameraService.getInstance(appContext).isPublishingOrStarting() -> pendingCameraOpen?.let {
                    cameraExecutor.execute(DispatchTask(it.again(++currentSession)::run, "camera_open replay", 3))
                }
            }
        }
    }

    /** Gets the A8 USB camera ready for library access (UcamArbiterPolicy.libraryUsbAction). */
    fun prepareUsbForLibrary(reason: String): Boolean {
        val ucam = UcamPresenceMonitor.getInstance(appContext)
        val cam = UvcCamera.f()
        when (UcamArbiterPolicy.libraryUsbAction(ucam.isUcamActive, cam.c, cam.u)) {
            UcamArbiterPolicy.LibraryUsbAction.READY -> return true
            UcamArbiterPolicy.LibraryUsbAction.EXIT_UCAM_THEN_REOPEN -> ucam.requestUcamExit("library_$reason")
            UcamArbiterPolicy.LibraryUsbAction.REOPEN -> {}
        }
        val settings = CameraSettingsService.getInstance(appContext)
        return settings.ensureCamera("library_$reason", 400L, 12_000L, settings.sessionId)
    }

    /** Plays a file of the A8 card (path such as sd//norm/<file>) once the USB camera is ready. */
    fun prepareLibraryPlayback(path: String, reason: String) {
        if (!prepareUsbForLibrary(reason)) {
            Log.w(TAG, "USB not ready for playback of $path ($reason)")
            return
        }
        // the A8 plays card files in its playback mode
        if (!CameraSettingsService.getInstance(appContext).stopPreview()) {
            Log.w(TAG, "A8 did not switch to playback mode for $path ($reason)")
            return
        }
        PlaybackCamera.getInstance(appContext).startPlayback(path)
    }

    fun startLibrary(pathOrFilter: String?, flag: Boolean) {
        pendingLibraryOpen = pathOrFilter
        libraryOpenPending = true
        if (!mediaAuthed) return
        libraryOpenActive = true
        markPhoneActivity()
        SoldenoVisionArbiter.preemptForPhone(appContext, SoldenoVisionArbiter.A8)
        if (!prepareUsbForLibrary("library_open") || !CameraSettingsService.isLibraryOpen()) {
            Log.w(TAG, "A8 not ready for the library")
            return
        }
        LibraryService.getInstance(appContext).startLibraryService(pathOrFilter)
    }

    /** The library closed: its streams stop, the preview mode is restored, the USB released when idle. */
    fun stopLibraryStreams(sourceManager: CameraSourceManager, restore: Boolean) {
        libraryOpenPending = false
        libraryOpenActive = false
        libraryReopenNeeded = false
        LibraryService.getInstance(appContext).stopLibraryService()
        val settings = CameraSettingsService.getInstance(appContext)
        if (restore) settings.onLibraryStop()
        settings.scheduleDelayedRelease("library_close")
    }

    /** An empty card index while the library is open: listed again later, a few times. */
    fun scheduleLibraryRecovery(filterType: String?, reason: String) {
        if (!libraryOpenActive || libraryRecoveryAttempts >= LIBRARY_RECOVERY_MAX) return
        libraryRecoveryAttempts++
        Log.w(TAG, "A8 library empty ($reason), listing again (${libraryRecoveryAttempts}/$LIBRARY_RECOVERY_MAX)")
        mainHandler.postDelayed({
            if (libraryOpenActive) LibraryService.getInstance(appContext).handleLibraryOpen(filterType)
        }, LIBRARY_RECOVERY_DELAY_MS)
    }

    fun stopCvbsStreamer() {
        CameraStreamer.getInstance(appContext).release()
    }

    fun stopExtraCameraStreamer() {
        ExtraCameraStreamer.getInstance(appContext).release()
    }

    /** Publishes a USB webcam, 360 or A6 source; sources that do not come up are retried by recoverSource. */
    fun startExtraCameraSource(sourceManager: CameraSourceManager, request: CameraSource) {
        stopCvbsStreamer()
        WebRTCCameraService.getInstance(appContext).stopPublishing()
        app.camera2.CameraStreamer.getInstance(appContext).stopStreaming()
        val streamer = ExtraCameraStreamer.getInstance(appContext)
        streamer.release()
        val capturer = ExternalI420Capturer(20)
        val gen = synchronized(streamer) {
            streamer.capturer = capturer
            streamer.source = request
            streamer.running = true
            streamer.errorListener = { reason ->
                Log.w(TAG, " [/camera][EXTRA] Stream lost ($reason), stopping")
                executor.execute { stopExtraCameraStreamer() }
            }
            streamer.generation
        }
        if (!StartCapturerTask(streamer, deviceId.orEmpty(), capturer).get()) {
            Log.e(TAG, " [/camera][EXTRA] Publish failed for $request")
            streamer.release()
            return
        }
        val ok = synchronized(streamer) { streamer.startSource(request, capturer, gen, false) }
        if (!ok) streamer.executor.execute(DeferredCall(streamer, gen, 0))
    }

    /** Publishes a CVBS input from the vision relay when it holds the input, else from an own camera. */
    fun startCvbsSource(sourceManager: CameraSourceManager, request: CameraSource) {
        stopExtraCameraStreamer()
        WebRTCCameraService.getInstance(appContext).stopPublishing()
        app.camera2.CameraStreamer.getInstance(appContext).stopStreaming()
        val streamer = CameraStreamer.getInstance(appContext)
        streamer.release()
        val capturer = ExternalI420Capturer(20)
        val gen = synchronized(streamer) {
            streamer.capturer = capturer
            streamer.requestedSource = request
            streamer.running = true
            streamer.unavailableCallback = { FunctionDispatch1(this, streamer, 3).invoke(it) }
            streamer.generation
        }
        if (!runBlocking { startPublisher(streamer, deviceId.orEmpty(), capturer, Size(1280, 720)) }) {
            Log.e(TAG, " [/camera][CVBS] Publish failed for $request")
            streamer.release()
            return
        }
        if (SoldenoVisionArbiter.visionHolds(SoldenoVisionArbiter.CVBS)) {
            streamer.feed = streamer.openVisionFeed(request.channel ?: return, capturer, gen)
            streamer.owner = OutputOwner.VISION
        } else {
            streamer.camera = streamer.openCvbsSource(request, capturer)
            streamer.owner = OutputOwner.OWN
        }
        if (streamer.feed == null && streamer.camera == null) streamer.executor.execute(IntCallbackRunnable(streamer, gen, 1))
    }

    fun sendMediaInfo(
        artist: String?,
        videoId: String?,
        title: String?,
        platform: String?,
        positionMs: Long?,
        artwork: String?,
        durationMs: Long?,
        album: String? = null,
        isPlaying: Boolean? = null,
    ) {
        val data = ids(deviceId, tabletId)
        data.putOpt("artist", artist)
        data.putOpt("videoId", videoId)
        data.putOpt("title", title)
        data.putOpt("platform", platform)
        data.putOpt("positionMs", positionMs)
        data.putOpt("artwork", artwork)
        data.putOpt("durationMs", durationMs)
        data.putOpt("album", album)
        data.putOpt("isPlaying", isPlaying)
        emit(controlSocket, "media_info", data)
    }

    fun sendCameraFrame(deviceId: String?, tabletId: String?, frame: String) {
        emit(cameraSocket, "camera_frame", ids(deviceId, tabletId).put("frame", frame))
    }

    fun sendPlaybackFrame(deviceId: String?, tabletId: String?, frame: String, filename: String?) {
        emit(mediaSocket, "playback_frame", ids(deviceId, tabletId).put("frame", frame).putOpt("filename", filename))
    }

    fun sendLibraryImage(deviceId: String?, size: Long, modifiedTime: Long, tabletId: String?, filename: String, data: String) {
        emit(mediaSocket, "library_image", ids(deviceId, tabletId)
            .put("filename", filename).put("size", size).put("modifiedTime", modifiedTime).put("data", data))
    }

    fun sendLibraryVideo(deviceId: String?, tabletId: String?, filename: String, size: Long, durationMs: Long, modifiedTime: Long) {
        emit(mediaSocket, "library_video", ids(deviceId, tabletId)
            .put("filename", filename).put("size", size).put("durationMs", durationMs).put("modifiedTime", modifiedTime))
    }

    fun sendLibraryComplete(deviceId: String?, tabletId: String?) {
        emit(mediaSocket, "library_complete", ids(deviceId, tabletId))
    }

    fun sendLibraryVideoProgress(deviceId: String?, tabletId: String?, filename: String, progress: Double) {
        emit(mediaSocket, "library_video_progress", ids(deviceId, tabletId).put("filename", filename).put("progress", progress))
    }

    private fun ids(deviceId: String?, tabletId: String?): JSONObject =
        JSONObject().putOpt("deviceId", deviceId).putOpt("tabletId", tabletId)

    private fun emit(socket: Socket?, event: String, data: JSONObject) {
        if (socket == null || !socket.connected()) {
            Log.w(TAG, "$event dropped: socket not connected")
            return
        }
        socket.emit(event, data)
    }

    companion object {
        private const val TAG = "SocketManager"
        private const val LIBRARY_RECOVERY_MAX = 3
        private const val LIBRARY_RECOVERY_DELAY_MS = 2_000L

        @JvmField @Volatile var instance: SocketManager? = null

        private val deviceHelper = DeviceHelper()

        @JvmStatic
        fun getInstance(context: Context): SocketManager = deviceHelper.getSocketManager(context)
    }
}
