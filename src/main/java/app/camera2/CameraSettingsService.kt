/*
 * Coordinates one shared USB camera, reached through UvcCamera.f(), for the rest of the app. It
 * opens the camera and waits for its preview, releases it now or after a cancellable delay,
 * restores a preview mode saved as a preference flag, and pushes the wall-clock time to the
 * device. Camera state changes happen inside synchronized(cameraMonitor), while mode commands are
 * queued on the single-thread cmdExecutor and awaited, so they run one at a time. A sessionId
 * token lets a newer request abandon an older ensureCamera loop, and requestCounter does the same
 * for delayed releases. Release timestamps feed waitCooldown, which spaces a new open after a
 * release.
 */
package app.camera2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.camera.NamedThreadFactory
import app.talrero.FrameDispatcher
import app.talrero.TalreRoController
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.core.AppRestarter
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService
import vector.path.PathShapes
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * Centralized camera/service helper handling serialization, delayed release, recovery, and time sync.
 */
class CameraSettingsService(@JvmField val context: Context) {
    companion object {
        @Volatile
        var instance: CameraSettingsService? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside the lock keeps two racing threads from building two instances.
         * The application context is stored, so the first caller's own context is not kept
         * referenced.
         */
        fun getInstance(context: Context): CameraSettingsService {
            return instance ?: synchronized(this) {
                instance ?: CameraSettingsService(context.applicationContext).also { instance = it }
            }
        }

        private const val TAG = "CameraSettingsService"
        /**
         * Seconds releaseUsbCamera waits for the release task before restarting the app.
         */
        private const val RELEASE_TIMEOUT_SECONDS = 6L
        /**
         * Minimum age of the last successful time sync before prepareStream syncs again, unless a
         * sync is pending or none has succeeded yet.
         */
        private const val TIME_SYNC_INTERVAL_MS = 10_000L

        /**
         * Returns true only when cam.c is already set and cam.k() turns true within 8 seconds; any
         * exception, including one from UvcCamera.f(), yields false.
         */
        fun isLibraryOpen(): Boolean {
            return try {
                val cam = UvcCamera.f()
                cam.c && waitForCmdChannel("library_open", 8000L)
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Polls cam.k() every 100 ms until the deadline, so a 2000 ms timeout gives about 20
         * checks. An interrupt restores the thread's interrupt flag and returns false at once
         * instead of continuing to wait.
         */
        fun waitForCmdChannel(reason: String, timeoutMs: Long): Boolean {
            val cam = UvcCamera.f()
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                if (cam.k()) return true
                try {
                    Thread.sleep(100L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            Log.w(TAG, " [MODE] Cmd channel not ready after ${timeoutMs}ms ($reason)")
            return false
        }

        /**
         * Uses the same 100 ms polling, but succeeds only when both cam.c and cam.d are set, and
         * returns false as soon as isCancelled reports true. Callers pass {
         * isSessionSuperseded(session) } to abandon the wait when a newer session starts, or {
         * false } to wait the full timeout.
         */
        fun waitForPreview(cam: UvcCamera, reason: String, timeoutMs: Long, isCancelled: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                if (isCancelled()) return false
                if (cam.c && cam.d) return true
                try {
                    Thread.sleep(100L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            Log.w(TAG, " [SETTINGS] Preview not ready after ${timeoutMs}ms ($reason), init=${cam.c}, preview=${cam.d}")
            return false
        }

        /**
         * Scans text for entries shaped like var name="value"; and returns the value of the first
         * one named time as a Long. Example: var a="1"; var time="90"; yields 90. A time value
         * that is not a number yields 0 without trying later entries, and text with no time entry
         * also yields 0.
         */
        fun parseDurationMetadata(metadata: String): Long {
            return try {
                var searchIndex = 0
                while (searchIndex < metadata.length) {
                    val varIndex = metadata.indexOf("var ", searchIndex)
                    if (varIndex < 0) break
                    val equalsIndex = metadata.indexOf("=\"", varIndex)
                    // A var without a following =" is skipped by moving past the four characters
                    // of "var ", so the loop always advances.
                    if (equalsIndex < 0 || equalsIndex <= varIndex) {
                        searchIndex = varIndex + 4
                        continue
                    }
                    val endIndex = metadata.indexOf("\";", equalsIndex)
                    if (endIndex < 0 || endIndex <= equalsIndex) {
                        // An opening quote with no closing "; moves the search past =" and keeps
                        // scanning.
                        searchIndex = equalsIndex + 2
                        continue
                    }

                    val varName = metadata.substring(varIndex + 4, equalsIndex).trim()
                    val varValue = metadata.substring(equalsIndex + 2, endIndex).trim()

                    if (varName == "time") {
                        return varValue.toLongOrNull() ?: 0L
                    }

                    searchIndex = endIndex + 2
                }
                0L
            } catch (e: Exception) {
                Log.w(TAG, " [PLAYBACK] Error parsing duration from metadata", e)
                0L
            }
        }
    }

    /**
     * Session token compared by isSessionSuperseded; bumpSession changes it so that loops started
     * with the old value give up.
     */
    @Volatile
    @JvmField var sessionId: Long = 0

    val cmdExecutor = Executors.newSingleThreadExecutor()
    private val releaseExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds the needs_preview_mode_restore flag, written with commit() so it is on disk before the
     * caller continues.
     */
    val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)

    /**
     * Generation counter: every open, release or release request increments it, which invalidates
     * any delayed release scheduled earlier.
     */
    private val requestCounter = AtomicLong(0)
    /**
     * True only while a scheduleDelayedRelease timer is waiting; clearing it is the second way to
     * cancel that timer.
     */
    private val restartPending = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Extra delay consumed once by waitCooldown and then reset to zero.
     */
    @Volatile
    private var pendingReleaseDelayMs: Long = 0L

    /**
     * Wall-clock time of the last release, read by selectDelay and waitCooldown.
     */
    @Volatile
    private var lastReleaseAt: Long = 0L

    /**
     * Compared with SystemClock.elapsedRealtime() in waitCooldown, so it is on that clock, not the
     * wall clock.
     */
    @Volatile
    private var lastReleaseAtForSession: Long = 0L

    /**
     * Lock guarding every direct call on the camera object in this class; long waits happen
     * outside it so other threads can still reach the camera.
     */
    @JvmField val cameraMonitor = Any()

    @Volatile
    private var previewReadyCheck: () -> Boolean = { false }

    val previewExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(5))

    @Volatile
    private var lastTimeSyncAt: Long = 0L

    @Volatile
    private var timeSyncPending = false

    @Volatile
    var previewRestorePending = false

    @Volatile
    private var standby = false

    /**
     * Incrementing sessionId makes every isSessionSuperseded(old) check return true, so
     * ensureCamera loops holding the previous value stop at their next check.
     */
    fun bumpSession(reason: String) {
        sessionId++
    }

    /**
     * Returns true once cam.c and cam.d are both set. It bails out when visionHoldsA8() reports
     * true, cancels any pending delayed release, and waits out the cooldown. It returns early if
     * both flags are already set, releases and re-opens when cam.u is set, or tries a preview
     * restart when only cam.c is set. It then loops, calling cam.i(context) while cam.c is false
     * and prepareStream plus cam.q() while cam.d is false. Timeout, interrupt or a superseded
     * session return false.
     */
    fun ensureCamera(reason: String, pollIntervalMs: Long, maxWaitMs: Long, session: Long): Boolean {
        if (SoldenoVisionArbiter.visionHoldsA8()) {
            return false
        }

        requestCounter.incrementAndGet()
        restartPending.getAndSet(false)

        waitCooldown()
        if (isSessionSuperseded(session)) {
            PathShapes.logWarning(" [SETTINGS] ensureCamera aborted before start (", reason, ")", TAG)
            return false
        }

        val cam = UvcCamera.f()
        // The early return from inside synchronized releases the lock; the value carried out is
        // cam.c as seen under the lock.
        val wasInitialized = synchronized(cameraMonitor) {
            val initialized = cam.c
            if (initialized && cam.d) {
                return true
            }
            initialized
        }

        // The release happens before the cooldown, so the new open starts at least 400 ms after
        // lastReleaseAt.
        if (wasInitialized && cam.u) {
            PathShapes.logWarning(" [SETTINGS] USB lost (", reason, "), releasing before re-init", TAG)
            synchronized(cameraMonitor) {
                releaseCamera()
            }
            waitCooldown()
        } else if (cam.c && !cam.d) {
            Log.w(TAG, " [SETTINGS] Camera init but preview not running ($reason, standby=$standby), restarting preview...")
            synchronized(cameraMonitor) {
                try {
                    prepareStream()
                    cam.q()
                } catch (_: Exception) {
                }
            }
            // Gives the restarted preview 3 seconds; if that fails and the session is still
            // current, the state is treated as stale and fully released before the loop re-opens.
            if (waitForPreview(cam, reason, 3000L, { isSessionSuperseded(session) })) {
                standby = false
                return true
            }
            if (isSessionSuperseded(session)) return false
            PathShapes.logWarning(" [SETTINGS] Stale init state (", reason, "), releasing and re-init...", TAG)
            synchronized(cameraMonitor) {
                releaseCamera()
            }
            waitCooldown()
        }

        synchronized(cameraMonitor) {
            try {
                // Set once before the loop; exceptions from these assignments are swallowed so the
                // loop still runs.
                cam.b = 200
                cam.p = true
            } catch (_: Exception) {
            }
        }

        val startedAt = System.currentTimeMillis()
        var attempts = 0
        while (!cam.c || !cam.d) {
            if (isSessionSuperseded(session)) {
                PathShapes.logWarning(" [SETTINGS] ensureCamera aborted (", reason, "), session superseded", TAG)
                return false
            }
            // Elapsed time is measured from startedAt, after the earlier cooldown and restart
            // waits, so those waits do not count against maxWaitMs.
            if (System.currentTimeMillis() - startedAt > maxWaitMs) {
                Log.e(TAG, " [SETTINGS] ensureCamera timeout after ${maxWaitMs}ms ($reason), init=${cam.c}, preview=${cam.d}")
                return false
            }

            synchronized(cameraMonitor) {
                // Checked again under the lock because a newer session may have started while this
                // thread waited to enter it.
                if (isSessionSuperseded(session)) return false
                if (!cam.c) {
                    attempts++
                    try {
                        cam.i(context)
                    } catch (e: Exception) {
                        // Logs only the first failure and every tenth one, so with a 400 ms
                        // interval a steady failure is logged about once every few seconds.
                        if (attempts == 1 || attempts % 10 == 0) {
                            Log.w(TAG, " [SETTINGS] ensureCamera attempt $attempts ($reason): ${e.message}")
                        }
                    }
                } else if (!cam.d) {
                    prepareStream()
                    try {
                        cam.q()
                    } catch (_: Exception) {
                    }
                }
            }

            if (cam.c) {
                // The preview wait per pass is capped at 2000 ms. Example from recoverUsbPreview:
                // an interval of 400 gives a 400 ms preview wait plus a 400 ms sleep per pass,
                // within its 12000 ms limit.
                val poll = min(pollIntervalMs, 2000L)
                if (waitForPreview(cam, reason, poll, { isSessionSuperseded(session) })) {
                    return true
                }
            }

            try {
                Thread.sleep(pollIntervalMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w(TAG, " [SETTINGS] ensureCamera interrupted ($reason)")
                return false
            }
        }

        // Reached only when the loop condition sees both flags set.
        return true
    }

    /**
     * True if any of the four consumers is publishing, streaming, playing back or holding a
     * session; an exception from any lookup is reported as false. syncTime and prepareStream use
     * it to hold back camera commands while the camera is in use.
     */
    fun isStreamingOrStarting(): Boolean {
        return try {
            WebRTCCameraService.getInstance(context).isPublishingOrStarting() ||
                CameraStreamer.getInstance(context).streaming ||
                PlaybackCamera.getInstance(context).playbackActive ||
                TalreRoController.instance?.hasActiveSession() == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A session counts as superseded whenever its value differs from the current sessionId, in
     * either direction.
     */
    fun isSessionSuperseded(session: Long): Boolean {
        return session != sessionId
    }

    fun markPreviewRestoreNeeded() {
        prefs.edit().putBoolean("needs_preview_mode_restore", true).commit()
    }

    /**
     * Cancels delayed releases in the same way as releaseUsbCamera, but only records the time; it
     * releases nothing itself.
     */
    fun noteCameraRelease(reason: String) {
        requestCounter.incrementAndGet()
        restartPending.getAndSet(false)
        lastReleaseAt = System.currentTimeMillis()
    }

    /**
     * Needs cam.c set. When the restore flag is stored, it runs restoreMainMode and clears the
     * flag only on success; on failure it forces main running and keeps the flag so a later call
     * retries. If cam.d is not set, it then restarts the preview and waits 3 seconds; otherwise it
     * forces main running unless a mode restore just ran. The final answer re-reads both flags
     * from a fresh UvcCamera.f() call.
     */
    fun restorePreview(): Boolean {
        val cam = UvcCamera.f()
        if (!cam.c) return false

        val needsModeRestore = prefs.getBoolean("needs_preview_mode_restore", false)
        if (needsModeRestore) {
            val restored = restoreMainMode()
            if (restored) {
                prefs.edit().remove("needs_preview_mode_restore").commit()
            } else {
                Log.w(TAG, " [MODE] Preview restore failed, forcing main running (flag kept for recovery)")
                synchronized(cameraMonitor) {
                    try {
                        cam.nativeSetMainRuning(true)
                    } catch (_: Exception) {
                    }
                }
            }
            // Short pause after the mode work before cam.d is checked.
            try {
                Thread.sleep(200L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        if (!cam.d) {
            synchronized(cameraMonitor) {
                try {
                    prepareStream()
                    cam.q()
                } catch (_: Exception) {
                }
            }
            if (!waitForPreview(cam, "prepare_preview", 3000L, { false })) {
                Log.w(TAG, " [MODE] Preview not ready after preparePreviewForLiveStream")
                return false
            }
        } else {
            if (!needsModeRestore) {
                synchronized(cameraMonitor) {
                    try {
                        cam.nativeSetMainRuning(true)
                    } catch (_: Exception) {
                    }
                }
            }
        }

        return try {
            val ready = UvcCamera.f()
            ready.c && ready.d
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Refuses while isUcamActive or visionHoldsA8() is true. It first tries restorePreview when
     * the restore flag is set and cam.c is still set. If that fails or does not apply, it clears
     * UvcCamera.z, releases the camera when either flag is set, cools down, re-opens with
     * ensureCamera under the current session, and then restores the preview.
     */
    fun recoverUsbPreview(reason: String): Boolean {
        if (UcamPresenceMonitor.getInstance(context).isUcamActive || SoldenoVisionArbiter.visionHoldsA8()) {
            PathShapes.logWarning(" [SETTINGS] Skipping USB recovery while UCAM/Soldeno Vision active (", reason, ")", TAG)
            return false
        }

        PathShapes.logWarning(" [SETTINGS] Recovering USB preview during stream (", reason, ")...", TAG)

        // Fast path: if camera is still open and mode flag is set, just restore main mode.
        val needsRestore = prefs.getBoolean("needs_preview_mode_restore", false)
        if (needsRestore && UvcCamera.f().c) {
            try {
                UvcCamera.f()
                UvcCamera.z = null
            } catch (_: Exception) {
            }
            if (restorePreview()) return true
            PathShapes.logWarning(" [SETTINGS] Light preview restore failed, falling back to USB reinit (", reason, ")", TAG)
        }

        synchronized(cameraMonitor) {
            val cam = UvcCamera.f()
            cam.p = true
            try {
                UvcCamera.z = null
            } catch (_: Exception) {
            }
            if (cam.c || cam.d) {
                releaseCamera()
            }
        }
        waitCooldown()

        // Captured after the cooldown, so a bumpSession during the reopen makes ensureCamera give
        // up.
        val mySessionId = sessionId
        val ensured = ensureCamera("stream_recovery_$reason", 400L, 12000L, mySessionId)
        if (!ensured) {
            return false
        }

        return restorePreview()
    }

    /**
     * Releases the camera 15 seconds later on the main looper unless something cancels it first.
     * Any later call that increments requestCounter or clears restartPending turns the timer into
     * a no-op. Example: a request with id 5 followed by ensureCamera (id 6) finds 5 != 6 and
     * returns. When the timer does fire, the release runs on the main thread and waits there for
     * up to 6 seconds.
     */
    fun scheduleDelayedRelease(reason: String) {
        val requestId = requestCounter.incrementAndGet()
        restartPending.set(true)
        mainHandler.postDelayed({
            // The id first: an older timer must not clear the pending flag of a newer one.
            if (requestId != requestCounter.get()) {
                return@postDelayed
            }
            if (!restartPending.compareAndSet(true, false)) {
                return@postDelayed
            }
            releaseUsbCamera(reason)
        }, 15000L)
    }

    /**
     * Picks recentDelay when the last release was less than 5 seconds ago, else normalDelay.
     * Example: a release 1200 ms ago gives recentDelay. A release 7000 ms ago, no release yet
     * (lastReleaseAt 0), or a clock that moved backwards (negative gap) gives normalDelay.
     */
    fun selectDelay(normalDelay: Long, recentDelay: Long): Long {
        val now = System.currentTimeMillis()
        val sinceLast = now - lastReleaseAt
        return if (lastReleaseAt > 0 && sinceLast in 0 until 5000) recentDelay else normalDelay
    }

    /**
     * Cancels delayed releases, then runs CameraSettingsTask on releaseExecutor and blocks the
     * caller for up to 6 seconds. A timeout restarts the app through AppRestarter; any other
     * failure is only logged. Because releaseExecutor has one thread, a task that does not finish
     * keeps later release tasks queued behind it.
     */
    fun releaseUsbCamera(reason: String) {
        requestCounter.incrementAndGet()
        restartPending.getAndSet(false)
        try {
            releaseExecutor.submit(CameraSettingsTask(reason, this)).get(RELEASE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            Log.e(TAG, " [SETTINGS] USB camera release timeout ($reason), restarting app", e)
            val restartReason = "camera_release_timeout_$reason"
            AppRestarter.restartApp(context, restartReason)
        } catch (e: Exception) {
            Log.e(TAG, " [SETTINGS] Failed to release USB camera ($reason)", e)
        }
    }

    /**
     * Callers in this class hold cameraMonitor around this call. It clears UvcCamera.z, calls
     * cam.n(), stamps lastReleaseAt for the cooldown, and drops pending time-sync, preview-restore
     * and standby state so a re-open starts fresh.
     */
    fun releaseCamera() {
        val cam = UvcCamera.f()
        cam.p = false
        try {
            UvcCamera.z = null
        } catch (_: Exception) {
        }
        cam.n()
        lastReleaseAt = System.currentTimeMillis()
        timeSyncPending = false
        previewRestorePending = false
        standby = false
    }

    /**
     * When cam.c is not set, it only records that a mode restore is needed, since no command can
     * be sent. Otherwise it acts only if a restore is pending in memory or in prefs: it sends one
     * toggle, waits 150 ms, and keeps the flag unless queryMode confirms.
     */
    fun onLibraryStop() {
        if (!UvcCamera.f().c) {
            markPreviewRestoreNeeded()
            return
        }

        if (!previewRestorePending && !prefs.getBoolean("needs_preview_mode_restore", false)) {
            return
        }

        // The result is ignored: the toggle is sent even if the channel never became ready, and
        // queryMode decides the outcome.
        waitForCmdChannel("library_stop_restore", 2000L)

        toggleMode()
        try {
            Thread.sleep(150L)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }

        if (queryMode()) {
            prefs.edit().remove("needs_preview_mode_restore").commit()
        } else {
            markPreviewRestoreNeeded()
            Log.w(TAG, " [MODE] Preview restore at library stop failed, will retry on camera_open")
        }
    }

    /**
     * Makes escalating tries, each checked by queryMode after a 150 ms settle. First come two
     * plain toggles with 250 ms between them. Next, it clears the callback, calls cam.r(), turns
     * main running off, and toggles again. Last, it calls stopPreview and toggles once more. Only
     * after a check passes does it restart the preview, wait 3 seconds for it and turn main
     * running back on. Any interrupt returns false with the interrupt flag restored.
     */
    fun restoreMainMode(): Boolean {
        val cam = UvcCamera.f()
        if (!cam.c) return false

        waitForCmdChannel("camera_open_restore", 2500L)

        repeat(2) { attempt ->
            toggleMode()
            try {
                Thread.sleep(150L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
            if (queryMode()) return true
            if (attempt == 0) {
                try {
                    Thread.sleep(250L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }

        Log.w(TAG, " [MODE] MODE_TOGGLE failed, trying preview stop/restart cycle...")
        synchronized(cameraMonitor) {
            try {
                UvcCamera.z = null
            } catch (_: Exception) {
            }
            try {
                cam.r()
            } catch (_: Exception) {
            }
            try {
                cam.nativeSetMainRuning(false)
            } catch (_: Exception) {
            }
        }
        try {
            Thread.sleep(350L)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        }

        waitForCmdChannel("camera_open_restore_cycle", 2000L)
        toggleMode()
        try {
            Thread.sleep(150L)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        }
        var modeOk = queryMode()

        if (!modeOk) {
            stopPreview()
            try {
                Thread.sleep(150L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
            toggleMode()
            try {
                Thread.sleep(150L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
            modeOk = queryMode()
        }

        // The preview is restarted only after the mode is confirmed.
        if (!modeOk) return false

        synchronized(cameraMonitor) {
            try {
                prepareStream()
                cam.q()
            } catch (_: Exception) {
            }
        }

        if (!waitForPreview(cam, "mode_restore_cycle", 3000L, { false })) {
            return false
        }

        synchronized(cameraMonitor) {
            try {
                cam.nativeSetMainRuning(true)
            } catch (_: Exception) {
            }
        }
        return true
    }

    /**
     * Runs PlaybackControlTask(0) on cmdExecutor and blocks until it finishes; get() rethrows a
     * task failure wrapped in ExecutionException. It must not be called from a task already
     * running on cmdExecutor, since the single thread would then wait on itself.
     */
    fun toggleMode() {
        cmdExecutor.submit(PlaybackControlTask(0)).get()
    }

    /**
     * Runs CameraModeTask with argument 0 and blocks like toggleMode; the result is cast to
     * Boolean.
     */
    fun stopPreview(): Boolean {
        return cmdExecutor.submit(CameraModeTask(this, 0)).get() as Boolean
    }

    /**
     * Runs the same task with argument 1; its Boolean result is the check that restoreMainMode and
     * onLibraryStop rely on.
     */
    fun queryMode(): Boolean {
        return cmdExecutor.submit(CameraModeTask(this, 1)).get() as Boolean
    }

    /**
     * Skips and marks a sync as pending whenever a consumer is active, so the next prepareStream
     * retries. Otherwise it encodes the local date and time and sends them through instance.o
     * under the lock. Success is recorded only when the call returns a positive value and the
     * returned text contains "Success".
     */
    fun syncTime() {
        if (isStreamingOrStarting()) {
            timeSyncPending = true
            return
        }

        try {
            val instance = UvcCamera.f()
            if (instance.o || !instance.c) {
                return
            }
            if (instance.d && isStreamingOrStarting()) {
                timeSyncPending = true
                return
            }
            val currentTime = System.currentTimeMillis()
            if (instance.o) {
                return
            }

            // Fields use the device's local time zone; Calendar.MONTH counts from 0, hence the +1.
            val calendar = Calendar.getInstance().apply {
                timeInMillis = currentTime
            }

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            // Each value fits in 16 bits; for example, a second value of 45 becomes the byte pair
            // 45, 0 in the buffer below.
            val second = calendar.get(Calendar.SECOND)

            // Each field as two little-endian bytes
            val timeBytes = byteArrayOf(
                (year and 0xff).toByte(), ((year shr 8) and 0xff).toByte(),
                (month and 0xff).toByte(), ((month shr 8) and 0xff).toByte(),
                (day and 0xff).toByte(), ((day shr 8) and 0xff).toByte(),
                (hour and 0xff).toByte(), ((hour shr 8) and 0xff).toByte(),
                (minute and 0xff).toByte(), ((minute shr 8) and 0xff).toByte(),
                (second and 0xff).toByte(), ((second shr 8) and 0xff).toByte()
            )

            // The same buffer carries the request and receives the response
            val responseBuffer = ByteArray(64)
            // Only the first 12 bytes hold the request; the rest stay zero until the response
            // arrives.
            System.arraycopy(timeBytes, 0, responseBuffer, 0, 12)

            val formattedTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second)

            val result = synchronized(cameraMonitor) {
                // The conditions are checked again under the lock, because streaming may have
                // started since the checks above; -1 then counts as failure.
                if (!instance.o && instance.c && !isStreamingOrStarting()) {
                    instance.o(66, 28, 0, 0, 12, responseBuffer)
                } else {
                    -1
                }
            }

            // The whole 64-byte buffer is decoded and trimmed, and the "Success" test is a
            // substring match.
            val response = String(responseBuffer, Charsets.UTF_8).trim()
            if (result > 0 && response.contains("Success")) {
                lastTimeSyncAt = currentTime
                timeSyncPending = false
                return
            }
            // A failure while a consumer is active keeps the sync pending. Other failures are only
            // logged: prepareStream retries at once if no sync has ever succeeded, otherwise once
            // 10 seconds have passed since the last success.
            if (isStreamingOrStarting()) {
                timeSyncPending = true
            }
            Log.e(TAG, " [SYNC_TIME]  Failed to sync time. Result: $result, Response: $response")
        } catch (e: Exception) {
            Log.e(TAG, " [SYNC_TIME]  Error syncing time", e)
        }
    }

    /**
     * Called before each preview restart. It syncs when a sync is pending, none has succeeded, or
     * the last success is at least 10 seconds old. While a consumer is active, it only marks the
     * sync pending.
     */
    fun prepareStream() {
        if (isStreamingOrStarting()) {
            timeSyncPending = true
            return
        }
        if (timeSyncPending || lastTimeSyncAt == 0L || System.currentTimeMillis() - lastTimeSyncAt >= TIME_SYNC_INTERVAL_MS) {
            syncTime()
        }
    }

    /**
     * Requires both flags. It installs a FrameDispatcher holding the received flag as UvcCamera.z,
     * calls cam.m(), and polls the flag every 50 ms until the timeout. The callback is removed
     * once the wait ends, and the method returns whether the flag was set.
     */
    fun captureFirstFrame(timeoutMs: Long): Boolean {
        val cam = UvcCamera.f()
        if (!cam.c || !cam.d) return false

        val received = AtomicBoolean(false)
        val callback = FrameDispatcher(received, 2)

        synchronized(cameraMonitor) {
            try {
                UvcCamera.z = callback
                cam.m()
            } catch (e: Exception) {
                return false
            }
        }

        val deadline = System.currentTimeMillis() + timeoutMs
        while (!received.get() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                // An interrupt ends the wait early, but the callback is still cleared below.
                break
            }
        }

        synchronized(cameraMonitor) {
            try {
                UvcCamera.z = null
            } catch (_: Exception) {
            }
        }

        if (!received.get()) {
            Log.w(TAG, " [SETTINGS] No preview frame within ${timeoutMs}ms")
        }
        return received.get()
    }

    /**
     * Makes two waits. The first lasts until lastReleaseAtForSession on the elapsedRealtime clock.
     * The second keeps at least 400 ms plus any pendingReleaseDelayMs after lastReleaseAt.
     * Example: an extra of 300 and a release 200 ms ago give a 700 ms requirement and a 500 ms
     * sleep. The same extra with a release 2 seconds ago sleeps just the 300 ms extra. Interrupts
     * cut a sleep short but keep the interrupt flag.
     */
    fun waitCooldown() {
        val remaining = lastReleaseAtForSession - SystemClock.elapsedRealtime()
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        val extra = pendingReleaseDelayMs
        // Reset before sleeping, so the extra applies to a single cooldown only.
        pendingReleaseDelayMs = 0L

        val requiredDelay = 400L + extra
        val sinceLast = System.currentTimeMillis() - lastReleaseAt
        if (sinceLast in 0 until requiredDelay) {
            val sleepMs = requiredDelay - sinceLast
            try {
                Thread.sleep(sleepMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        } else if (extra > 0) {
            try {
                Thread.sleep(extra)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
