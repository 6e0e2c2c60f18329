/*
 * Routes Socket.IO events from the /pairing, /control, /camera, /media and /map namespaces to
 * SocketManager state, its callbacks and the app's camera, library, media and location services.
 * One listener instance is created per event, and its integer kind selects the branch that handles
 * it. Disconnect branches schedule a ReconnectTask on the main handler after a delay that
 * manager.disconnectTimeout derives from the disconnect reason, but only while a session is
 * active. Auth responses set the namespace's auth flag, cancel its retry task and create the
 * 30-minute refresh timer that /control and /map share. Library branches choose between
 * A6LibraryService and the other library and playback paths using manager.a6LibraryOpen, which is
 * set and cleared in branch 12; the heavier work runs on manager.executor or cameraExecutor rather
 * than inside call.
 */
package app.socket

import android.content.Intent
import android.util.Log
import app.camera.DeviceHelper
import app.camera.FunctionDispatch1
import app.camera2.CameraSource
import app.camera2.CameraSettingsService
import app.camera2.PlaybackCamera
import app.obralin.ExtraCameraStreamer
import app.media.DispatchTask
import app.media.ServiceActionTask
import com.soldeno.remote.tablet.services.library.A6LibraryService
import com.soldeno.remote.tablet.services.library.LibraryService
import com.soldeno.remote.tablet.services.location.LocationService
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import dvr.UsbDvrCapture
import io.socket.emitter.Emitter
import java.util.Locale
import java.util.Timer
import org.json.JSONObject

/**
 * kind is fixed at construction and decides what each delivered event means. Any value outside
 * 0..23 falls into the else branch and is treated as a pairing-success payload.
 */
class SocketEventListener(private val manager: SocketManager, private val kind: Int) : Emitter.Listener {
    override fun call(vararg args: Any) {
        when (kind) {
            0 -> {
                // A missing first argument gives "unknown", so the log line and disconnectTimeout
                // always receive a non-null reason.
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Log.w("SocketManager", "/pairing disconnected: $reason")
                // A reconnect is scheduled only when a session is running and a tablet id is
                // known. Otherwise the disconnect is only logged.
                if (manager.sessionActive && manager.tabletId != null) {
                    manager.mainHandler.postDelayed(ReconnectTask(manager, 0), manager.disconnectTimeout(reason))
                }
            }
            1 -> {
                try {
                    // A payload that is absent or not a JSONObject is silently ignored instead of
                    // being cast, which would throw.
                    if (args.isNotEmpty() && args[0] is JSONObject) {
                        val data = args[0] as JSONObject
                        manager.handleAppMessage(data)
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", " [/pairing] Error handling app_message", e)
                }
            }
            2 -> {
                try {
                    // An empty args array or a non-JSON argument throws here, and the catch below
                    // logs it. The auth state is left unchanged in that case.
                    val data = args[0] as JSONObject
                    val status = data.optString("status")
                    if (status == "success") {
                        manager.controlAuthed = true
                        // Stops the pending /control retry so that authentication is not attempted
                        // again after success.
                        manager.mainHandler.removeCallbacks(manager.controlRetryTask)
                        manager.authStateCallback?.invoke(true)
                        // The refresh timer is created only when none exists, so a later /control
                        // or /map success reuses it. The period is 1800000 ms, which is 30
                        // minutes, and the first run comes after one full period.
                        if (manager.authRefreshTimer == null) {
                            manager.authRefreshTimer?.cancel()
                            manager.authRefreshTimer = Timer().apply {
                                scheduleAtFixedRate(AuthRefreshTask(manager), 1800000, 1800000)
                            }
                        }
                    } else {
                        // A non-success status only logs. The retry task is not removed, so it
                        // keeps trying to authenticate.
                        Log.w("SocketManager", "/control auth not success yet (status=$status), retry loop continues")
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling auth_response", e)
                }
            }
            3 -> {
                try {
                    val msg = args[0] as JSONObject
                    val cmd = msg.optString("cmd")
                    val raw = msg.opt("data")
                    // A "data" object is converted to a Map for the callback. Any other value,
                    // such as a string, a number or a JSONArray, is passed through as it is, and
                    // an absent key gives null.
                    val data: Any? = if (raw is JSONObject) manager.jsonToMap(raw) else raw
                    manager.commandCallback?.invoke(cmd, data)
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling control command", e)
                }
            }
            4 -> {
                try {
                    if (args.isNotEmpty() && args[0] is JSONObject) {
                        val data = args[0] as JSONObject
                        val cmd = data.optString("cmd")
                        // The null default makes fromDeviceId null when the key is absent, so the
                        // callback can tell that no sender was given.
                        val fromDeviceId = data.optString("fromDeviceId", null)
                        if (cmd == "enable") {
                            try {
                                val svc = MediaNotificationListenerService.activeService
                                // When the listener service is running, the action is posted to
                                // its own handler. Otherwise a package-scoped intent asks the
                                // system to start the service with the enable action.
                                if (svc != null) {
                                    svc.mainHandler.post(ServiceActionTask(svc, 0))
                                } else {
                                    val intent = Intent(MediaNotificationListenerService.ACTION_MEDIA_REPORT_ENABLE)
                                    intent.setPackage(manager.appContext.packageName)
                                    try {
                                        manager.appContext.startService(intent)
                                    } catch (e: Exception) {
                                        Log.w("SocketManager", "Failed to start service via intent for MEDIA_REPORT_ENABLE", e)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.w("SocketManager", "Error invoking enableReportingCommand", e)
                            }
                            // The callback fires even if starting the service failed above,
                            // because both failures are only logged. Commands other than "enable"
                            // and "disable" do nothing.
                            manager.mediaControlCallback?.invoke(true, fromDeviceId)
                        } else if (cmd == "disable") {
                            try {
                                val svc = MediaNotificationListenerService.activeService
                                if (svc != null) {
                                    svc.mainHandler.post(ServiceActionTask(svc, 3))
                                } else {
                                    val intent = Intent(MediaNotificationListenerService.ACTION_MEDIA_REPORT_DISABLE)
                                    intent.setPackage(manager.appContext.packageName)
                                    try {
                                        manager.appContext.startService(intent)
                                    } catch (e: Exception) {
                                        Log.w("SocketManager", "Failed to start service via intent for MEDIA_REPORT_DISABLE", e)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.w("SocketManager", "Error invoking disableReportingCommand", e)
                            }
                            manager.mediaControlCallback?.invoke(false, fromDeviceId)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling media_control", e)
                }
            }
            5 -> {
                try {
                    if (args.isEmpty()) return
                    val data = args[0] as? JSONObject ?: return
                    // A nested "data" object is preferred over the whole message. If "data" exists
                    // but is not an object, getJSONObject throws and the catch logs it.
                    val payload = if (data.has("data")) manager.jsonToMap(data.getJSONObject("data")) else manager.jsonToMap(data)

                    val service = SocketService.getInstance(manager.appContext)
                    service.handleMediaSearch(payload)
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling media_search", e)
                }
            }
            6 -> {
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Log.w("SocketManager", "/control disconnected: $reason")
                manager.controlAuthed = false
                manager.mainHandler.removeCallbacks(manager.controlRetryTask)
                manager.authStateCallback?.invoke(false)
                if (manager.sessionActive && manager.tabletId != null && manager.deviceId != null) {
                    manager.mainHandler.postDelayed(ReconnectTask(manager, 3), manager.disconnectTimeout(reason))
                }
            }
            7 -> {
                try {
                    val data = args.firstOrNull() as? JSONObject
                    val status = data?.optString("status")
                    if (status == "success") {
                        manager.replayPendingCameraOpen()
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling /camera auth_response", e)
                }
            }
            8 -> {
                try {
                    if (args.isNotEmpty() && args[0] is JSONObject) {
                        val payload = args[0] as JSONObject
                        // The action and the stream mode are lower-cased, so "Start" and "START"
                        // both match "start" further on.
                        val type = payload.optString("action", "").lowercase(Locale.getDefault())
                        val deviceId = payload.optString("deviceId", "")
                        val streamMode = payload.optString("streamMode", "").lowercase(Locale.getDefault())
                        val source = DeviceHelper.sourceFromName(payload.optString("cameraSource", ""))

                        // Monotonic session counter: increment and snapshot for this request.
                        manager.currentSession++
                        val mySession = manager.currentSession

                        // An open camera is switched away from first, except for start on the A8 dashcam.
                        if (manager.cameraOpenActive &&
                            !(type == "start" && source == CameraSource.A8_DASHCAM)) {
                            CameraSettingsService.getInstance(manager.appContext).bumpSession("camera_switch")
                        }

                        // The task captures mySession. Any camera_open that arrives later raises
                        // manager.currentSession past this value.
                        val task = CameraOpenTask(type, deviceId, streamMode, source, manager, mySession)
                        // The qualified name is needed because the import binds the simple name
                        // DispatchTask to app.media.DispatchTask. The task runs on cameraExecutor,
                        // not on the socket callback.
                        manager.cameraExecutor.execute(app.camera.DispatchTask(task::run, "camera_open $type", 3))
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error dispatching camera_open", e)
                }
            }
            9 -> {
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Log.w("SocketManager", "/camera disconnected: $reason")
                if (manager.sessionActive && manager.tabletId != null) {
                    manager.mainHandler.postDelayed(ReconnectTask(manager, 2), manager.disconnectTimeout(reason))
                }
            }
            10 -> {
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Log.w("SocketManager", "/media disconnected: $reason")
                if (manager.sessionActive && manager.tabletId != null) {
                    manager.mainHandler.postDelayed(ReconnectTask(manager, 5), manager.disconnectTimeout(reason))
                }
            }
            11 -> {
                try {
                    val data = args.firstOrNull() as? JSONObject
                    val status = data?.optString("status")
                    if (status == "success") {
                        manager.replayPendingLibraryOpen()
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling /media auth_response", e)
                }
            }
            12 -> {
                // Non-JSON payloads are ignored. This branch has no catch of its own.
                if (args.isNotEmpty() && args[0] is JSONObject) {
                    val msg = args[0] as JSONObject
                    val action = msg.optString("action", "").lowercase(Locale.getDefault())
                    val deviceId = msg.optString("deviceId", "")
                    val filterType = msg.optString("filterType", null)
                    val src = msg.optString("cameraSource", "")

                    // An A6 target, or a stop while the A6 library is open, goes to A6LibraryService.
                    val isA6Target = src == "a6" || (action == "stop" && manager.a6LibraryOpen)
                    // Example: src "" with action "start" while the A6 library is open first
                    // closes the A6 library and then dispatches the request on executor. src "a6"
                    // with any action other than "start" closes the A6 library.
                    if (!isA6Target) {
                        if (manager.a6LibraryOpen) {
                            // The flag is cleared before close(), so the reload, capture, video
                            // and control branches stop routing to A6 as soon as the other library
                            // takes over.
                            manager.a6LibraryOpen = false
                            A6LibraryService.getInstance(manager.appContext).close()
                        }
                        manager.executor.execute(DispatchTask(action, deviceId, filterType, manager))
                    } else {
                        val a6Lib = A6LibraryService.getInstance(manager.appContext)
                        if (action == "start") {
                            manager.a6LibraryOpen = true
                            a6Lib.open(filterType)
                        } else {
                            manager.a6LibraryOpen = false
                            a6Lib.close()
                        }
                    }
                }
            }
            13 -> {
                // Phone activity is recorded before parsing, so it is counted even when the
                // payload turns out to be unusable.
                manager.markPhoneActivity()
                try {
                    if (args.isNotEmpty() && args[0] is JSONObject) {
                        val msg = args[0] as JSONObject
                        val filterType = msg.optString("filterType", null)

                        // The A6 library reloads in place with the filter. Otherwise the reload is
                        // queued on executor as ModeCommand mode 1.
                        if (manager.a6LibraryOpen) {
                            A6LibraryService.getInstance(manager.appContext).reload(filterType)
                        } else {
                            manager.executor.execute(ModeCommand(manager, filterType, 1))
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling library_reload", e)
                }
            }
            14 -> {
                manager.markPhoneActivity()
                try {
                    // Only a JSONObject argument is required here. Its fields are not read.
                    if (args.isNotEmpty() && args[0] is JSONObject) {
                        if (manager.a6LibraryOpen) {
                            A6LibraryService.getInstance(manager.appContext).capturePhoto()
                        } else {
                            // Standby A6: capture through its DVR handle if held, else through the vision arbiter.
                            val standby = ExtraCameraStreamer.getInstance(manager.appContext)
                            // When the standby streamer's source is not A6, the capture is queued
                            // on executor as ReconnectTask kind 4.
                            if (standby.source != CameraSource.A6) {
                                manager.executor.execute(ReconnectTask(manager, 4))
                            } else {
                                // The handle is read while holding the streamer's own lock, and
                                // the command is then sent outside that lock.
                                val dvr = synchronized(standby) { standby.standbyCamera }
                                if (dvr != null) {
                                    dvr.sendCommand(3)
                                } else {
                                    // With no DVR handle held, the snapshot is requested through
                                    // the vision arbiter using the streamer's context.
                                    SoldenoVisionArbiter.requestA6Snapshot(standby.appContext)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling library_capture", e)
                }
            }
            15 -> {
                manager.markPhoneActivity()
                try {
                    if (args.isEmpty()) {
                        Log.w("SocketManager", " [/media] library_video_request args is empty")
                        return
                    }

                    val dataObj = args[0] as? JSONObject
                    if (dataObj == null) {
                        Log.w("SocketManager", " [/media] library_video_request data is not JSONObject")
                        return
                    }

                    val filename = dataObj.optString("filename", "")
                    // streamMode is null when the key is absent and empty when it is present but
                    // blank. Only the exact value "playback" selects playback.
                    val streamMode = if (dataObj.has("streamMode")) dataObj.optString("streamMode", "") else null

                    if (filename.isEmpty()) {
                        Log.w("SocketManager", " [/media] library_video_request missing filename")
                        return
                    }

                    // With the A6 library open, any non-playback mode, including an absent one,
                    // downloads the file.
                    if (manager.a6LibraryOpen) {
                        val a6Lib = A6LibraryService.getInstance(manager.appContext)
                        if (streamMode == "playback") {
                            a6Lib.play(filename)
                        } else {
                            a6Lib.download(filename)
                        }
                    } else if (streamMode != null && streamMode == "playback") {
                        // Relative names are placed under the SD card's sd//norm/ folder
                        val fullPath = if (!filename.startsWith("/")) {
                            "sd//norm/" + filename
                        } else {
                            filename
                        }
                        manager.executor.execute(ModeCommand(manager, fullPath, 2))
                    } else {
                        // Without playback mode and with the A6 library closed, the file goes to
                        // LibraryService through a media DispatchTask on executor.
                        val libSvc = LibraryService.getInstance(manager.appContext)
                        manager.executor.execute(DispatchTask(manager, libSvc, filename))
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", " [/media] Error handling library_video_request", e)
                    e.printStackTrace()
                }
            }
            16 -> {
                manager.markPhoneActivity()
                try {
                    // Cancel A8/B25R download
                    val libSvc = LibraryService.getInstance(manager.appContext)
                    // The LibraryService download is cancelled whether or not the A6 library is
                    // open. The A6 download is cancelled as well only when it is open.
                    libSvc.cancelVideoDownload()

                    // Cancel A6 download
                    if (manager.a6LibraryOpen) {
                        val a6Lib = A6LibraryService.getInstance(manager.appContext)
                        a6Lib.cancelDownload()
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", " [/media] Error handling library_video_cancel", e)
                    e.printStackTrace()
                }
            }
            17 -> {
                manager.markPhoneActivity()
                try {
                    if (manager.a6LibraryOpen) {
                        A6LibraryService.getInstance(manager.appContext).stopPlayback()
                    } else {
                        // Playback is force-stopped first, and then the library's camera gate is
                        // notified that the state has changed.
                        PlaybackCamera.getInstance(manager.appContext).forceStop()
                        LibraryService.getInstance(manager.appContext).cameraGate.notifyStateChanged()
                    }
                } catch (e: Exception) {
                    Log.e("SocketManager", " [/media] Error handling library_video_stop_playback", e)
                    e.printStackTrace()
                }
            }
            18 -> {
                handleLibraryVideoControl(args)
            }
            19 -> {
                handleMapAuthResponse(args)
            }
            20 -> {
                handleMapSearch(args)
            }
            21 -> {
                handleRequestCurrentLocation(args)
            }
            22 -> {
                val reason = args.firstOrNull()?.toString() ?: "unknown"
                Log.w("SocketManager", "/map disconnected: $reason")
                manager.mapAuthed = false
                // Disconnecting /map clears its auth flag and stops both the polling task on
                // mapHandler and the auth retry task on mainHandler.
                manager.mapHandler.removeCallbacks(manager.mapPollTask)
                manager.mainHandler.removeCallbacks(manager.mapRetryTask)
                manager.authStateCallback?.invoke(false)
                // As with /control, a reconnect also needs a device id, not only an active session
                // and a tablet id.
                if (manager.sessionActive && manager.tabletId != null && manager.deviceId != null) {
                    manager.mainHandler.postDelayed(ReconnectTask(manager, 1), manager.disconnectTimeout(reason))
                }
            }
            23 -> {
                handleCodeUpdate(args)
            }
            else -> {
                try {
                    // A missing or non-JSON argument throws here and is only logged, so the
                    // pairing callback is not called.
                    val data = args[0] as JSONObject
                    val map = manager.jsonToMap(data)
                    manager.pairingSuccessCallback?.invoke(map)
                } catch (e: Exception) {
                    Log.e("SocketManager", "Error handling pairing_success", e)
                }
            }
        }
    }

    /**
     * Playback controls go to A6LibraryService while it is open. Otherwise they are queued on
     * executor as a PlaybackControlTask on PlaybackCamera.
     */
    private fun handleLibraryVideoControl(args: Array<out Any>) {
        manager.markPhoneActivity()
        try {
            val dataObj = args.firstOrNull() as? JSONObject ?: return
            val action = dataObj.optString("action")
            // An absent positionMs becomes -1, so actions without a position are still forwarded.
            val positionMs = dataObj.optLong("positionMs", -1L)
            if (manager.a6LibraryOpen) {
                A6LibraryService.getInstance(manager.appContext).control(action, positionMs)
            } else {
                val pb = PlaybackCamera.getInstance(manager.appContext)
                manager.executor.execute(PlaybackControlTask(action, pb, positionMs))
            }
        } catch (e: Exception) {
            Log.e("SocketManager", " [/media] Error handling library_video_control", e)
        }
    }

    private fun handleMapAuthResponse(args: Array<out Any>) {
        try {
            // An empty args array or a non-JSON argument throws and is caught below, and mapAuthed
            // stays unchanged.
            val data = args[0] as JSONObject
            val status = data.optString("status")
            if (status == "success") {
                manager.mapAuthed = true
                // Stops the /map auth retry once authentication succeeds.
                manager.mainHandler.removeCallbacks(manager.mapRetryTask)

                // /map is up: reset the last report and restart polling.
                manager.lastSentReport = null
                // Removing the poll task before posting it leaves a single queued poll, even when
                // one was already pending from an earlier success.
                manager.mapHandler.removeCallbacks(manager.mapPollTask)
                manager.mapHandler.post(manager.mapPollTask)
                manager.authStateCallback?.invoke(true)

                // This is the same shared refresh timer as in the /control success branch.
                // Whichever namespace authenticates first creates it, and the other one reuses it.
                if (manager.authRefreshTimer == null) {
                    manager.authRefreshTimer?.cancel()
                    manager.authRefreshTimer = Timer().apply {
                        scheduleAtFixedRate(AuthRefreshTask(manager), 1800000, 1800000)
                    }
                }
            } else {
                // A non-success status leaves mapRetryTask scheduled, so the retry loop keeps
                // trying.
                Log.w("SocketManager", "/map auth not success yet (status=$status), retry loop continues")
            }
        } catch (e: Exception) {
            Log.e("SocketManager", "Error handling auth_response", e)
        }
    }

    private fun handleMapSearch(args: Array<out Any>) {
        try {
            if (args.isNotEmpty() && args[0] is JSONObject) {
                val data = args[0] as JSONObject
                // The whole message is converted to a Map and handed to the map search callback.
                // Nothing happens when that callback is null.
                val map = manager.jsonToMap(data)
                manager.mapSearchCallback?.invoke(map)
            }
        } catch (e: Exception) {
            Log.e("SocketManager", "Error handling map_search", e)
        }
    }

    private fun handleRequestCurrentLocation(args: Array<out Any>) {
        try {
            if (args.isNotEmpty() && args[0] is JSONObject) {
                val data = args[0] as JSONObject
                // An absent deviceId becomes "". The id travels inside the FunctionDispatch1
                // callback, so the fresh location can be tied to the requester.
                val requestDeviceId = data.optString("deviceId", "")

                // The location is requested from LocationService with two fixed millisecond
                // arguments, 15000 and 8000, and the callback receives the result.
                LocationService.getInstance(manager.appContext)
                    .requestFreshLocation(15_000L, 8_000L,
                        FunctionDispatch1(requestDeviceId, manager, 4))
            }
        } catch (e: Exception) {
            Log.e("SocketManager", " [/map] Error handling request_current_location", e)
        }
    }

    private fun handleCodeUpdate(args: Array<out Any>) {
        // Safe casts make a missing or non-JSON argument produce an empty code, so this path needs
        // no try block and never throws on malformed input.
        val data = args.firstOrNull() as? JSONObject
        val code = data?.optString("code") ?: ""
        // The pairing code callback is invoked only with a non-empty code. Blank updates are
        // dropped.
        if (code.isNotEmpty()) {
            manager.pairingCodeCallback?.invoke(code)
        }
    }
}
