/*
 * Shares one UVC camera among local socket clients and decides who may use the USB device among
 * those clients, UCAM, WebRTC publishing and Vision. A single controller per process comes from
 * getInstance, and start() must run once to open the server socket, install the frame tap, post
 * the watchdog and register the runtime receiver. Client requests arrive in the companion
 * handlers, which reply through each client's queue or sendMessage and then push fresh status
 * flags to every session. onClientsChanged and runWatchdog turn session flags and elapsed-time
 * checks into work queued on VisionCoordinator, separate threads, or a process restart. Several
 * threads share the state through volatile fields and copy-on-write lists, with frames guarded by
 * lock.
 */
package app.talrero

import app.camera.DispatchTask
import app.camera.NamedThreadFactory
import app.camera.ValueConverter
import app.camera2.CameraStreamer
import app.camera2.PreviewController
import app.map.resolver.TimeUtils
import app.media.NotificationScanTask
import app.socket.DeviceEventReceiver
import app.tasks.DeferredCall
import app.vision.VisionCoordinator
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.LocalServerSocket
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.huiying.cameramjpeg.UvcCamera
import com.serenegiant.usb.IFrameCallback
import com.soldeno.remote.tablet.core.AppRestarter
import com.soldeno.remote.tablet.services.library.CameraFileManager
import com.soldeno.remote.tablet.services.ucam.UcamArbiterPolicy
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import vector.path.PathShapes

/**
 * Shares the A8 UVC camera with connected clients and arbitrates USB ownership between
 * those clients, UCAM, WebRTC publishing and Vision.
 */
class TalreRoController(context: Context) {
    val frameCallbacks = CopyOnWriteArrayList<IFrameCallback>()
    val appContext: Context = context.applicationContext
    /**
     * Copy-on-write lets the watchdog and request handlers iterate while clients join or leave;
     * each loop works on a snapshot taken when it starts.
     */
    val sessions = CopyOnWriteArrayList<ShareClient>()
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(2))
    /**
     * Runs on its own started HandlerThread, so the posted watchdog task and evictUcam's delayed
     * follow-up run one at a time, off the caller's thread.
     */
    val handler = Handler(HandlerThread("A8HubWatch").also { it.start() }.looper)
    @JvmField
    val lock = Any()
    @JvmField
    val frames = FrameBuffer()
    val watchdogTask = NotificationScanTask(this, 1)
    /**
     * findUsbDevice matches attached devices against these vendor and product id pairs.
     */
    val supportedDevices = listOf(0x12D1 to 0x0102, 0x0951 to 0x1666)
    /**
     * Stays non-null once start() has bound the socket, which makes later start() calls return
     * early.
     */
    var socket: LocalServerSocket? = null
    var wasPlaying = false
    @Volatile var lastFrameTime = 0L
    @JvmField
    @Volatile var lastStreamTime = 0L
    /**
     * Time of the first check that found a Vision-flagged client; onClientsChanged resets it to 0
     * when none remain.
     */
    @Volatile var visionSince = 0L
    @Volatile var frameBytes = 0L
    @Volatile var cachedBytes: ByteArray? = null

    @JvmField
    @Volatile var activeSession: ShareClient? = null

    // True while a Vision open request is in flight
    @JvmField
    @Volatile var opening = false
    @JvmField
    @Volatile var lastActionTime = 0L
    /**
     * Set once callback re-registration has been tried. Later frame silence then leads to USB
     * recovery after 5000 ms instead of another re-registration.
     */
    @Volatile var forcedPreview = false
    var lastStatsLog = 0L
    /**
     * This and portClosedAt record which command stamp from camera.v caused a port close, and
     * when; the watchdog uses them to escalate.
     */
    @Volatile var stuckCommandStamp = 0L
    @Volatile var portClosedAt = 0L

    companion object {
        /** The hub's abstract local socket, which the vision app connects to. */
        const val SOCKET_NAME = "com.soldeno.remote.a8hub"
        /** Runtime broadcast to the hub: extra "action" = start / pause / resume / stop. */
        const val ACTION_RUNTIME = "com.soldeno.remote.action.A8_RUNTIME"

        /**
         * Volatile so the lock-free fast path in getInstance sees a fully constructed controller.
         */
        @Volatile
        @JvmField
        var instance: TalreRoController? = null

        @JvmStatic
        fun getInstance(context: Context): TalreRoController {
            // Fast path: once created, the controller is returned without taking the lock.
            instance?.let { return it }
            // This checks again under the lock so concurrent callers create at most one controller.
            // The application context avoids holding a shorter-lived one.
            synchronized(this) {
                return instance
                    ?: TalreRoController(context.applicationContext).also { instance = it }
            }
        }

        // Camera control request; selector 66 controls that are owner-only require the active session.
        @JvmStatic
        fun handleCameraControl(hub: TalreRoController, client: ShareClient, buffer: ByteBuffer) {
            // The request is seven ints in the buffer's byte order (id, selector, control, two
            // arguments, length, available byte count), followed by the payload.
            val requestId = buffer.getInt()
            val selector = buffer.getInt()
            val control = buffer.getInt()
            val arg1 = buffer.getInt()
            val arg2 = buffer.getInt()
            // Clamping keeps the allocation in range: -5 becomes 0 and 5000000 becomes 1048576.
            val length = buffer.getInt().coerceIn(0, 1048576)
            val available = buffer.getInt()
            val data = ByteArray(length)
            // Copies the smallest of available, length and remaining bytes. With length 16,
            // available 8 and 20 remaining, 8 bytes are copied and the other 8 stay zero.
            buffer.get(data, 0, minOf(available, minOf(length, buffer.remaining())))
            // A refused request replies with -1.
            var result = -1
            // Selector 66 with control 1 is never forwarded, so its reply is -1.
            if (selector != 66 || control != 1) {
                if (selector == 66) {
                    // Only owner-only controls need ownership; other selector 66 controls pass
                    // through for any client.
                    if (control !in ShareProtocol.ownerOnlyControls || hub.activeSession === client) {
                        result = UvcCamera.f().o(selector, control, arg1, arg2, length, data)
                    }
                } else {
                    result = UvcCamera.f().o(selector, control, arg1, arg2, length, data)
                }
            }
            // The same data array goes back with the result.
            client.sendMessage(requestId, result, data)
        }

        // Playback ownership request. Status: 0 ok, 1 camera busy, 2 UCAM active,
        // 3 owned by another client or preview suspend failed, 4 camera not playing.
        @JvmStatic
        @Throws(InterruptedException::class)
        fun handlePlaybackRequest(hub: TalreRoController, client: ShareClient, buffer: ByteBuffer) {
            val requestId = buffer.getInt()
            val enable = buffer.getInt()
            var status = 0
            // A nonzero value asks for ownership; zero releases it.
            if (enable != 0) {
                val current = hub.activeSession
                // When the caller already owns playback, status stays 0 and the preview is not
                // suspended again.
                if (current !== client) {
                    if (current == null) {
                        val captureBusy = hub.isWebRtcPublishing() ||
                                runCatching { VisionCoordinator.getInstance(hub.appContext).isCapturing() }.getOrDefault(false)
                        // UCAM outranks other capture: if UCAM is active and WebRTC is publishing
                        // at the same time, the status is 2, not 1.
                        val busyStatus = if (hub.isUcamActive()) 2 else if (captureBusy) 1 else 0
                        if (busyStatus != 0) {
                            status = busyStatus
                        } else {
                            // Polls UvcCamera.f().k() every 100 ms for up to 3500 ms, blocking the
                            // calling thread, which is why this method can throw
                            // InterruptedException.
                            val deadline = SystemClock.elapsedRealtime() + 3500L
                            while (!UvcCamera.f().k() && SystemClock.elapsedRealtime() < deadline) {
                                Thread.sleep(100L)
                            }
                            if (!UvcCamera.f().k()) {
                                status = 4
                            } else {
                                // Ownership is assigned before suspending the preview and reset to
                                // null if the suspend fails, so a failure leaves no owner.
                                hub.activeSession = client
                                if (!hub.getPreviewController().suspendPreview()) {
                                    hub.activeSession = null
                                    status = 3
                                }
                            }
                        }
                    } else {
                        status = 3
                    }
                }
            } else if (hub.activeSession === client) {
                hub.activeSession = null
                // While UCAM is active, the preview is not reset or restored.
                if (!hub.isUcamActive()) {
                    hub.getPreviewController().resetPlayback()
                    hub.getPreviewController().restorePreview()
                }
            }
            val reply = ByteBuffer.allocate(8).putInt(requestId).putInt(status).array()
            // offerFirst puts this reply ahead of anything already queued for the client.
            // notifySessions then lets every client see the new ownership bit.
            client.queue.offerFirst(StreamCommand(104, reply))
            hub.notifySessions()
        }

        // File read request; a negative offset reads the whole file.
        @JvmStatic
        fun handleFileRead(hub: TalreRoController, client: ShareClient, buffer: ByteBuffer) {
            val requestId = buffer.getInt()
            buffer.getInt()
            val offset = buffer.getInt()
            // After the id, one skipped int and the offset, everything left in the buffer is the
            // UTF-8 path.
            val pathBytes = ByteArray(buffer.remaining())
            buffer.get(pathBytes)
            val path = String(pathBytes, Charsets.UTF_8)
            val manager = CameraFileManager.getInstance()
            val data = if (offset < 0) {
                manager.readFileFromCamera(path)
            } else {
                manager.readPartialFileFromCamera(path, offset)
            }
            // The result is the byte count, or -1 with an empty payload when the manager returned
            // null.
            client.sendMessage(requestId, data?.size ?: -1, data ?: ByteArray(0))
        }

        @JvmStatic
        fun onClientsChanged(hub: TalreRoController) {
            // These two checks keep visionSince at the first moment a Vision client was present,
            // or at 0 when there is none.
            if (hub.hasVisionSession() && hub.visionSince == 0L) {
                hub.visionSince = SystemClock.elapsedRealtime()
            }
            if (!hub.hasVisionSession()) {
                hub.visionSince = 0L
            }
            if (hub.hasActiveSession()) {
                // When a client wants the camera and Vision holds the A8 directly, Vision is
                // released so the hub can open the USB itself.
                if (SoldenoVisionArbiter.visionHoldsA8()) {
                    SoldenoVisionArbiter.onRelease(SoldenoVisionArbiter.A8)
                }
                val camera = UvcCamera.f()
                if (!camera.c || !camera.d) {
                    hub.requestVisionOpen("lease")
                }
            } else {
                // When no client sets any flag, the current owner's playback ends and an idle
                // check is queued.
                hub.activeSession?.let { hub.endPlayback(it) }
                VisionCoordinator.getInstance(hub.appContext).enqueue("vision_idle", WatchdogCheck(hub, 1))
            }
            hub.notifySessions()
        }

        @JvmStatic
        fun runWatchdog(hub: TalreRoController) {
            // Pushes status flags to every client on each watchdog run.
            hub.notifySessions()
            val now = SystemClock.elapsedRealtime()
            // Runs at most once per 10000 ms, and only while clients are connected.
            if (hub.sessions.isNotEmpty() && now - hub.lastStatsLog >= 10000L) {
                hub.lastStatsLog = now
                // Stats snapshot; the values are not used further
                synchronized(hub.lock) {
                    hub.frames.frames.size
                }
                hub.frameBytes / 1024
                hub.sessions.joinToString { ValueConverter(6)(it) as String }
            }

            // Native command watchdog: close the USB port when a command hangs, restart if that does not help
            val camera = UvcCamera.f()
            val commandStart = camera.v
            var stuckFor = 0L
            // A camera.v of 0 leaves stuckFor at 0, so no action follows.
            if (commandStart != 0L) {
                stuckFor = SystemClock.elapsedRealtime() - commandStart
            }
            val commandStamp = camera.v
            val checkedAt = SystemClock.elapsedRealtime()
            val sameCommand = commandStamp == hub.stuckCommandStamp
            val sinceClose = checkedAt - hub.portClosedAt
            // With stuckFor 7000 and a new stamp, the port is closed and the stamp and time are
            // stored. Later runs see the same stamp and do nothing until 15000 ms have passed
            // since the close, then restart the process.
            val stuckAction = when {
                stuckFor < 6000L -> StuckAction.NONE
                !sameCommand -> StuckAction.CLOSE_PORT
                sinceClose >= 15000L -> StuckAction.RESTART_PROCESS
                else -> StuckAction.NONE
            }
            when (stuckAction) {
                StuckAction.NONE -> {}
                StuckAction.CLOSE_PORT -> {
                    hub.stuckCommandStamp = commandStamp
                    hub.portClosedAt = checkedAt
                    Log.w(
                        "A8TalreRo",
                        "Native command stuck for " + stuckFor + "ms (" + camera.w + ") \u2014 closing USB port to unblock"
                    )
                    // Runs on a new thread rather than the watchdog's handler thread.
                    Thread(StallReportTask(hub, 0), "A8HubUnstick").start()
                }
                StuckAction.RESTART_PROCESS -> {
                    Log.e(
                        "A8TalreRo",
                        "Native command still stuck " + (checkedAt - hub.portClosedAt) + "ms after closing USB (" +
                                camera.w + ", " + stuckFor + "ms total) \u2014 restarting process"
                    )
                    AppRestarter.restartApp(hub.appContext, "a8_native_command_stuck")
                }
            }

            // Live frame watchdog for connected clients
            if (hub.sessions.isNotEmpty() && !hub.opening) {
                val checkTime = SystemClock.elapsedRealtime()
                val visionWanted = hub.hasVisionSession()
                val anyActive = hub.hasActiveSession()
                val liveCamera = UvcCamera.f()
                val usbOpen = liveCamera.c && liveCamera.d
                val restorePending = hub.getPreviewController().previewRestorePending
                val playbackActive = hub.activeSession != null
                val webRtc = hub.isWebRtcPublishing()
                val ucam = hub.isUcamActive()
                val sinceFrame = checkTime - maxOf(hub.lastStreamTime, hub.visionSince)
                val sinceAction = checkTime - hub.lastActionTime
                val forced = hub.forcedPreview
                // Cases are checked in order. If nobody wants anything, nothing happens. If USB is
                // not open, it is reopened 3000 ms after the last action. Otherwise, frame-silence
                // recovery applies only to Vision clients with no playback owner.
                val recovery = when {
                    !visionWanted && !anyActive -> RecoveryAction.NONE
                    !usbOpen -> if (sinceAction >= 3000L) RecoveryAction.OPEN_USB else RecoveryAction.NONE
                    // UCAM and WebRTC suppress recovery, and a pending preview restore is retried
                    // before any frame checks.
                    visionWanted && !playbackActive -> when {
                        ucam -> RecoveryAction.NONE
                        restorePending -> if (sinceAction >= 4000L) RecoveryAction.RESTORE_PREVIEW else RecoveryAction.NONE
                        webRtc -> RecoveryAction.NONE
                        sinceAction < 4000L -> RecoveryAction.NONE
                        // Escalation: silence of 2600 ms with forced false re-registers the
                        // callback and sets forced. Silence past 5000 ms later, at least 4000 ms
                        // after that action, recovers the USB.
                        sinceFrame >= 5000L && forced -> RecoveryAction.RECOVER_USB
                        sinceFrame >= 2500L && !forced -> RecoveryAction.REREGISTER_CALLBACK
                        else -> RecoveryAction.NONE
                    }
                    else -> RecoveryAction.NONE
                }
                when (recovery) {
                    RecoveryAction.NONE -> {}
                    // requestVisionOpen stamps lastActionTime itself.
                    RecoveryAction.OPEN_USB -> hub.requestVisionOpen("watchdog")
                    RecoveryAction.RESTORE_PREVIEW -> {
                        hub.lastActionTime = checkTime
                        VisionCoordinator.getInstance(hub.appContext)
                            .enqueue("vision_restore_preview", WatchdogCheck(hub, 2))
                    }
                    RecoveryAction.REREGISTER_CALLBACK -> {
                        hub.lastActionTime = checkTime
                        hub.forcedPreview = true
                        Log.w(
                            "A8TalreRo",
                            "No live frames for " + sinceFrame + "ms \u2014 re-registering callback, forcing preview mode"
                        )
                        UvcCamera.f().m()
                        VisionCoordinator.getInstance(hub.appContext)
                            .enqueue("vision_force_preview", WatchdogCheck(hub, 3))
                    }
                    RecoveryAction.RECOVER_USB -> {
                        hub.lastActionTime = checkTime
                        Log.w("A8TalreRo", "No live frames for " + sinceFrame + "ms \u2014 reopening USB for Vision")
                        Thread(StallReportTask(hub, 1), "A8HubRecover").start()
                    }
                }
            }
        }
    }

    /**
     * Starts the hub: the local socket [SOCKET_NAME] and its accept thread, the A8 frames to the
     * share clients and WebRTC, the watchdog, and the runtime broadcast [ACTION_RUNTIME].
     */
    fun start() {
        if (socket != null) return
        // Binding the abstract name throws IOException if it is already taken, and then socket
        // stays null.
        val server = LocalServerSocket(SOCKET_NAME)
        socket = server
        Thread(DispatchTask(this, server, 5), "A8HubAccept").start()
        // Installs the hub's frame tap on UvcCamera for incoming frames.
        UvcCamera.frameTap = FrameDispatcher(this, 1)
        handler.post(watchdogTask)
        // Registers the receiver for ACTION_RUNTIME broadcasts.
        TimeUtils.registerEventReceiver(appContext, DeviceEventReceiver(this, 1), IntentFilter(ACTION_RUNTIME))
    }

    // Does any connected client request anything at all?
    fun hasActiveSession(): Boolean {
        // A client counts as active when any of its flag bits is set.
        if (sessions.isEmpty()) return false
        for (s in sessions) if (s.flags != 0) return true
        return false
    }

    fun closeUsb(reason: String) {
        // UCAM is evicted first only when clients or another user need the camera. After the
        // close, the USB is reopened if clients still want it.
        if (hasActiveSession() || isCameraInUse()) {
            evictUcam(reason)
        }
        UvcCamera.f().c()
        getPreviewController().close(reason)
        lastActionTime = SystemClock.elapsedRealtime()
        val coordinator = VisionCoordinator.getInstance(appContext)
        if (coordinator.holdsUsb) {
            coordinator.stop(reason, null)
        }
        if (hasActiveSession()) {
            requestVisionOpen(reason)
        }
    }

    fun endPlayback(client: ShareClient) {
        // The identity check ignores calls for a client that no longer owns playback.
        if (activeSession !== client) return
        activeSession = null
        VisionCoordinator.getInstance(appContext).enqueue("vision_playback_end", WatchdogCheck(this, 0))
    }

    fun restorePreview(reason: String) {
        // A pending restore resets playback and restores the preview; otherwise the preview is
        // started fresh.
        if (getPreviewController().previewRestorePending) {
            getPreviewController().resetPlayback()
            if (!getPreviewController().restorePreview()) {
                PathShapes.logWarning("Preview restore failed (", reason, ")", "A8TalreRo")
            }
        } else {
            getPreviewController().startPreview()
        }
        UvcCamera.f().m()
    }

    // Take the USB away from UCAM: guard the preview core briefly, ask UCAM to exit, follow up after 700 ms.
    fun evictUcam(reason: String) {
        val preview = getPreviewController()
        // The guard is only extended, never shortened: if coreGuardUntil is 5000 and now+1500 is
        // 4000, it stays 5000.
        val guardUntil = SystemClock.elapsedRealtime() + 1500L
        if (guardUntil > preview.coreGuardUntil) {
            preview.coreGuardUntil = guardUntil
        }
        sendExitBroadcast(reason)
        // The follow-up runs on the watchdog handler thread 700 ms after the exit broadcast.
        handler.postDelayed(DispatchTask(this, reason, 4), 700L)
    }

    fun findUsbDevice(): UsbDevice? {
        // A missing UsbManager or device list gives null, which status flags report as bit 0x80.
        val usbManager = appContext.getSystemService(UsbManager::class.java) ?: return null
        val devices = usbManager.deviceList?.values ?: return null
        // Returns the first attached device, in the list's order, that matches any supported pair.
        return devices.firstOrNull { device ->
            supportedDevices.any { it.first == device.vendorId && it.second == device.productId }
        }
    }

    fun getPreviewController(): PreviewController = PreviewController.getInstance(appContext)

    fun onUsbLost(reason: String) {
        // Only losses whose reason starts with native_usb_event evict UCAM.
        if (reason.startsWith("native_usb_event") && (hasActiveSession() || isCameraInUse())) {
            evictUcam(reason)
        }
        if (hasActiveSession()) {
            requestVisionOpen("usb_lost_$reason")
        }
    }

    fun openUsbForVision(reason: String) {
        // Gives up early when no client wants the camera, when Vision holds the A8 directly, or
        // when no supported device is attached.
        if (!hasActiveSession()) return
        if (SoldenoVisionArbiter.visionHoldsA8()) {
            PathShapes.logWarning("Vision holds USB directly \u2014 not opening (", reason, ")", "A8TalreRo")
            return
        }
        if (findUsbDevice() == null) return
        SystemClock.elapsedRealtime()
        val camera = UvcCamera.f()
        // When camera.c and camera.u are both set and neither WebRTC nor the coordinator holds the
        // USB, UCAM is evicted and this call blocks until the presence monitor releases the
        // device.
        if (camera.c && camera.u) {
            if (isWebRtcPublishing()) return
            if (VisionCoordinator.getInstance(appContext).holdsUsb) return
            evictUcam("acme_vision_$reason")
            UcamPresenceMonitor.getInstance(appContext).releaseUsbForExternalAppBlocking("acme_vision_stale_usb")
        }
        VisionCoordinator.getInstance(appContext).prepare("acme_vision_$reason")
        // If awaitUsbReady reports false, logs a warning and returns without touching the camera.
        if (!getPreviewController().awaitUsbReady("acme_vision_$reason", 100L, 10000L, getPreviewController().usbGate)) {
            PathShapes.logWarning("USB not ready for Vision (", reason, ")", "A8TalreRo")
            return
        }
        UvcCamera.f().m()
        UvcCamera.f().p = false
        // The preview is restored only for a Vision client with no playback owner and no UCAM.
        if (hasVisionSession() && activeSession == null && !isUcamActive()) {
            restorePreview("open_$reason")
        }
        SystemClock.elapsedRealtime()
    }

    /**
     * Any exception during these lookups counts as not publishing.
     */
    fun isWebRtcPublishing(): Boolean = runCatching {
        WebRTCCameraService.getInstance(appContext).isPublishingOrStarting() ||
                CameraStreamer.getInstance(appContext).streaming
    }.getOrDefault(false)

    fun isUcamActive(): Boolean = runCatching {
        UcamPresenceMonitor.getInstance(appContext).isUcamActive
    }.getOrDefault(false)

    fun isCameraInUse(): Boolean {
        return isWebRtcPublishing() || isUcamActive() ||
                runCatching { VisionCoordinator.getInstance(appContext).isBusy() }.getOrDefault(false)
    }

    /**
     * The revoked client gets a code 105 notice ahead of its queued commands. keepPreviewStopped
     * skips restoring the preview.
     */
    fun revokePlayback(keepPreviewStopped: Boolean) {
        val client = activeSession ?: return
        activeSession = null
        val notice = ByteBuffer.allocate(4).putInt(1).array()
        client.queue.offerFirst(StreamCommand(105, notice))
        getPreviewController().resetPlayback()
        if (!keepPreviewStopped) {
            getPreviewController().restorePreview()
        }
        notifySessions()
    }

    /**
     * Flags are built for each session because bit 8 differs per client.
     */
    fun notifySessions() { for (s in sessions) s.sendSetting(buildStatusFlags(s)) }

    fun requestVisionOpen(reason: String) {
        // Only the first request goes through while opening stays set, so repeated triggers queue
        // a single open.
        if (opening) return
        opening = true
        lastActionTime = SystemClock.elapsedRealtime()
        notifySessions()
        VisionCoordinator.getInstance(appContext).enqueue("vision_open_$reason", DeferredCall(this, reason, 1))
    }

    // Ask the UCAM app to exit so it lets go of the USB camera
    fun sendExitBroadcast(reason: String) {
        try {
            // Setting the package limits the broadcast to the UCAM app.
            appContext.sendBroadcast(Intent(UcamArbiterPolicy.UCAM_EXIT_ACTION).setPackage(UcamPresenceMonitor.UCAM_PACKAGE))
        } catch (e: Exception) {
            Log.w("A8TalreRo", "UCAM exit broadcast failed ($reason)", e)
        }
    }

    // Status bits: 1 USB open, 2 playing, 4 preview restore pending, 8 this client owns playback,
    // 0x10 WebRTC/stream active, 0x20 UCAM active, 0x40 opening, 0x80 no supported USB device
    fun buildStatusFlags(session: ShareClient): Int {
        val camera = UvcCamera.f()
        // Example: USB open, playing, this client owns playback and no supported device gives
        // 1|2|8|0x80 = 0x8B.
        var f = if (camera.c && camera.d) 1 else 0
        if (camera.k()) f = f or 2
        if (getPreviewController().previewRestorePending) f = f or 4
        if (activeSession === session) f = f or 8
        if (isWebRtcPublishing()) f = f or 0x10
        if (isUcamActive()) f = f or 0x20
        if (opening) f = f or 0x40
        // Returning early gives the same result as setting the bit and falling through.
        if (findUsbDevice() == null) return f or 0x80
        return f
    }

    // Does any connected client request the Vision stream (flag bit 1)?
    fun hasVisionSession(): Boolean {
        if (sessions.isEmpty()) return false
        for (s in sessions) if ((s.flags and 1) != 0) return true
        return false
    }
}
