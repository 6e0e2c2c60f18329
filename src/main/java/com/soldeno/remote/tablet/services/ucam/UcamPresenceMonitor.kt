/*
 * Decides whether this app's camera streams or the UCAM package hold the USB camera, through one
 * shared monitor. Notification callbacks (posted, removed and full scans) set a volatile flag for
 * UCAM's presence. When the flag turns on, the start policy either yields the camera by stopping
 * streams on a worker thread or, if the phone is viewing, releases the camera and broadcasts an
 * exit request. A main-thread poll reads usage events into a foreground tracker and asks the
 * policy whether an idle background UCAM should be told to exit. Exit requests wait on a latch
 * that the flag turning off counts down. Polling runs only between start() and stop().
 */
package com.soldeno.remote.tablet.services.ucam

import android.app.AppOpsManager
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.util.Log
import app.camera2.CameraSettingsService
import app.camera2.CameraStreamer
import app.camera2.PlaybackCamera
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.core.NotificationListenerPermissionHelper
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService

/**
 * Tracks whether UCAM (`com.fvu.camera`) is running and arbitrates USB camera
 * access between UCAM and phone live viewing.
 *
 * UCAM's notification is the primary "active" signal, backed by [UsageEvents]
 * to learn whether UCAM is in the foreground or background.
 *
 * UCAM is asked to exit with the `android.action.kill.process` broadcast; when
 * notification listener access is granted, the exit is confirmed by its
 * notification being removed.
 */
class UcamPresenceMonitor private constructor(context: Context) {

    /**
     * Held as the application context because the instance lives in a static field for the life of
     * the process.
     */
    private val appContext = context.applicationContext
    /**
     * Runs the usage poll loop, so checkIdleUcam and refreshUcamForeground always run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var isRunning = false

    /**
     * Written by notification callbacks and read by worker threads inside requestUcamExit, so it
     * is volatile.
     */
    @Volatile
    private var ucamNotificationActive = false

    /**
     * Fed with usage events on each poll and reset whenever UCAM's notification goes away.
     */
    private val foregroundTracker = UcamForegroundTracker(UCAM_PACKAGE)

    /**
     * Start of the next usage query window; each poll moves it to the poll time, so an event is
     * not read twice.
     */
    private var lastUsageQueryAtMs = 0L
    /**
     * Set before an exit thread starts and cleared in that thread's finally block, so the idle
     * check and the start-time preempt skip while an exit is in flight.
     */
    @Volatile private var preemptInProgress = false
    /**
     * Time of the last USB release, read by the debounce in releaseUsbForUcam; the blocking
     * release also stamps it.
     */
    @Volatile private var lastYieldAtMs = 0L

    /**
     * Non-null only while requestUcamExit is waiting; UCAM's notification going away counts it
     * down.
     */
    @Volatile
    private var exitLatch: java.util.concurrent.CountDownLatch? = null

    /** Invoked after UCAM has been made to exit for phone live viewing. */
    @Volatile
    var onUcamPreemptedForPhone: (() -> Unit)? = null

    /** Returns true when the phone is viewing the camera. */
    @Volatile
    var phoneViewingProvider: () -> Boolean = { false }

    /**
     * Reposts itself every USAGE_POLL_INTERVAL_MS while running; exceptions are logged so one
     * failure does not end the loop.
     */
    private val usagePollRunnable = object : Runnable {
        override fun run() {
            // A run already queued when stop() is called returns here without reposting.
            if (!isRunning) return
            try {
                checkIdleUcam()
            } catch (e: Exception) {
                Log.w(TAG, "[UCAM_ARBITER] Usage poll error", e)
            }
            // Rescheduled after the check, so the 3000 ms gap is measured from the end of each
            // run.
            mainHandler.postDelayed(this, USAGE_POLL_INTERVAL_MS)
        }
    }

    /**
     * Refreshes the foreground state before the early return, so the usage window keeps moving
     * even when UCAM is not active.
     */
    private fun checkIdleUcam() {
        val foreground = refreshUcamForeground()
        if (!ucamNotificationActive || preemptInProgress) return

        // A failing provider counts as the phone not viewing.
        val phoneViewing = try {
            phoneViewingProvider()
        } catch (_: Exception) {
            false
        }

        // ucamAlive is true because the guard above already required UCAM's notification.
        if (!UcamArbiterPolicy.shouldExitIdleUcam(
                ucamAlive = true,
                phoneViewing = phoneViewing,
                ucamForeground = foreground,
                ucamBackgroundSinceMs = foregroundTracker.backgroundSinceMs,
                nowMs = System.currentTimeMillis()
            )
        ) {
            return
        }

        // Set on the main thread before the worker starts, so polls that come during a long exit
        // wait skip.
        preemptInProgress = true
        // requestUcamExit can block up to its timeout on the latch, so it runs off the main
        // thread.
        Thread({
            try {
                requestUcamExit("idle_background")
            } finally {
                preemptInProgress = false
            }
        }, "UcamIdleExit").start()
    }

    /**
     * Any mode other than MODE_ALLOWED, and any exception, counts as no usage access.
     */
    private fun hasUsageAccess(): Boolean {
        return try {
            val appOps = appContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                appContext.packageName
            ) == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Logs only when access is missing; without it requestUcamExit cannot confirm an exit and
     * falls back to a blind wait.
     */
    private fun logNotificationListenerStatus() {
        if (NotificationListenerPermissionHelper.isEnabled(appContext)) return
        Log.w(TAG, "[UCAM_DETECT] Notification listener access NOT granted — " +
            "enable in Settings > Apps > Special access > Notification access > Tablet Remote")
    }

    /**
     * The info lookup only proves the package exists; NameNotFoundException is the only failure
     * caught and it only logs.
     */
    private fun logUcamInstallStatus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    UCAM_PACKAGE,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(UCAM_PACKAGE, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            Log.w(TAG, "[UCAM_DETECT] UCAM package $UCAM_PACKAGE is NOT installed on this device")
        }
    }

    /** Called when UCAM starts (from a posted notification or a notification scan). */
    private fun onUcamStarted(source: String) {
        // Records the process start in the tracker before the policy picks yield or preempt.
        foregroundTracker.onUcamProcessStarted(System.currentTimeMillis())
        val phoneViewing = try {
            phoneViewingProvider()
        } catch (_: Exception) {
            false
        }

        when (UcamArbiterPolicy.onUcamStarted(phoneViewing)) {
            UcamArbiterPolicy.UcamStartedAction.YIELD_TO_UCAM -> releaseUsbForUcam(source)
            UcamArbiterPolicy.UcamStartedAction.PREEMPT_UCAM -> preemptUcamForPhone(source)
        }
    }

    /**
     * Order matters: the camera is released first, the exit broadcast is sent next, and the
     * callback runs only when the exit is reported done.
     */
    private fun preemptUcamForPhone(source: String) {
        if (preemptInProgress) return
        preemptInProgress = true
        Thread({
            try {
                releaseUsbForExternalAppBlocking("before_ucam_exit_$source")
                val released = requestUcamExit("phone_viewing_$source")
                if (released) {
                    // Runs on the UcamPreempt worker thread, not the main thread.
                    onUcamPreemptedForPhone?.invoke()
                }
            } catch (e: Exception) {
                Log.e(TAG, "[UCAM_ARBITER] Preempt UCAM failed ($source)", e)
            } finally {
                preemptInProgress = false
            }
        }, "UcamPreempt").start()
    }

    /**
     * Polls [UsageEvents] and returns foreground state for debug/idle logic.
     */
    private fun refreshUcamForeground(): Boolean? {
        // Null means the foreground state is unknown; checkIdleUcam passes it to the policy as is.
        if (!hasUsageAccess()) return null
        val usm = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return null

        val now = System.currentTimeMillis()
        // The first window reaches back USAGE_INITIAL_LOOKBACK_MS from start(); later windows run
        // from the previous poll time to now.
        val events = usm.queryEvents(lastUsageQueryAtMs, now)
        // One Event object is reused and refilled by each getNextEvent call.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            foregroundTracker.onEvent(event.packageName, event.className, event.eventType, event.timeStamp)
        }
        lastUsageQueryAtMs = now
        return foregroundTracker.isForeground
    }

    private fun releaseUsbForUcam(source: String) {
        val now = System.currentTimeMillis()
        // Example: yields at t=1000 and t=2500 give a gap of 1500, under 2000, so the second is
        // dropped; a call at t=3000 goes ahead.
        if (now - lastYieldAtMs < YIELD_DEBOUNCE_MS) return
        lastYieldAtMs = now
        // Stopping streams can block, so the release runs on a fresh thread.
        Thread({ releaseUsbForUcamOnWorker(source) }, "UcamUsbYield").start()
    }

    /**
     * The session is bumped before streams stop; an exception there skips the rest, while each
     * stream stop catches its own errors.
     */
    private fun releaseUsbForUcamOnWorker(source: String) {
        try {
            val settingsService = CameraSettingsService.getInstance(appContext)
            settingsService.bumpSession("ucam_yield_$source")
            stopActiveCameraStreams()
            UvcCamera.f().c()
            settingsService.noteCameraRelease(source)
        } catch (e: Exception) {
            Log.e(TAG, "[UCAM_DETECT] Failed to yield USB to UCAM ($source)", e)
        }
    }

    /**
     * Restores the interrupt flag so the caller's thread still sees the interrupt.
     */
    private fun sleepQuietly(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Each stop has its own try, so one failure does not skip the others.
     */
    private fun stopActiveCameraStreams() {
        try {
            val webRtcCamera = WebRTCCameraService.getInstance(appContext)
            if (webRtcCamera.isPublishingOrStarting()) {
                webRtcCamera.stopPublishing()
            }
        } catch (e: Exception) {
            Log.w(TAG, "[UCAM_DETECT] stopPublishing error", e)
        }
        try {
            CameraStreamer.getInstance(appContext).stopStreaming()
        } catch (e: Exception) {
            Log.w(TAG, "[UCAM_DETECT] stopStreaming error", e)
        }
        try {
            PlaybackCamera.getInstance(appContext).stopPlayback()
        } catch (e: Exception) {
            Log.w(TAG, "[UCAM_DETECT] stopPlayback error", e)
        }
    }

    /**
     * Whether UCAM is considered active, based solely on its notification.
     *
     * Asks the notification listener to rescan UCAM notifications first; only a
     * notification clear/removal clears this flag.
     */
    val isUcamActive: Boolean
        get() {
            // A missing listener service skips the scan; any scan error is ignored and the flag is
            // read as it stands.
            try {
                MediaNotificationListenerService.activeService?.scanUcamNotifications("is_ucam_active")
            } catch (_: Exception) {
            }
            return ucamNotificationActive
        }

    /** Handles a scan of all currently active notifications. */
    fun onActiveUcamNotifications(notifications: Array<StatusBarNotification>) {
        // Only the package is matched; any number of UCAM notifications counts as one active
        // state.
        val ucam = notifications.filter { it.packageName == UCAM_PACKAGE }
        val wasActive = ucamNotificationActive
        ucamNotificationActive = ucam.isNotEmpty()
        ucam.joinToString("; ") { sbn ->
            val n = sbn.notification
            buildString {
                append("id=").append(sbn.id)
                append(" ongoing=").append((n.flags and Notification.FLAG_ONGOING_EVENT) != 0)
                append(" category=").append(n.category ?: "null")
            }
        }
        // Acts only on a change, so repeated scans with the same result do nothing.
        if (ucamNotificationActive && !wasActive) {
            onUcamStarted("notification_scan")
        } else if (!ucamNotificationActive && wasActive) {
            // Turning off mirrors onNotificationRemoved: the tracker is reset and a waiting exit
            // request is woken.
            foregroundTracker.reset()
            exitLatch?.countDown()
        }
    }

    /**
     * Only the change from inactive to active starts the policy; reposts while active are ignored.
     */
    fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != UCAM_PACKAGE) return
        val n = sbn.notification
        buildString {
            append("id=").append(sbn.id)
            val isOngoing = (n.flags and Notification.FLAG_ONGOING_EVENT) != 0
            append(" ongoing=").append(isOngoing)
            val category = n.category
            append(" category=").append(category ?: "null")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                append(" channel=").append(n.channelId ?: "null")
            }
        }
        if (!ucamNotificationActive) {
            ucamNotificationActive = true
            onUcamStarted("notification_posted")
        }
    }

    /**
     * Clears the flag, resets the tracker and wakes any waiting exit request.
     */
    fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName != UCAM_PACKAGE) return
        ucamNotificationActive = false
        foregroundTracker.reset()
        exitLatch?.countDown()
    }

    /**
     * Releases the USB camera synchronously on the calling thread, without debounce.
     */
    fun releaseUsbForExternalAppBlocking(reason: String) {
        // Stamping the time makes a debounced yield within 2000 ms afterwards skip.
        lastYieldAtMs = System.currentTimeMillis()
        releaseUsbForUcamOnWorker(reason)
    }

    /**
     * Fires `android.action.kill.process` for UCAM and (when listener access is
     * granted) waits for its notification to clear.
     *
     * Without notification access the exit cannot be confirmed; waits briefly
     * and returns true.
     */
    fun requestUcamExit(reason: String, timeoutMs: Long = UcamArbiterPolicy.UCAM_EXIT_TIMEOUT_MS): Boolean {
        val hasListener = NotificationListenerPermissionHelper.isEnabled(appContext)

        // With listener access and no UCAM notification, UCAM counts as already gone and no
        // broadcast is sent.
        if (hasListener && !ucamNotificationActive) {
            return true
        }

        // Each call makes its own latch and replaces any earlier one in the field.
        val latch = java.util.concurrent.CountDownLatch(1)
        exitLatch = latch

        try {
            // The intent is limited to the UCAM package.
            val exitIntent = Intent(UcamArbiterPolicy.UCAM_EXIT_ACTION).setPackage(UCAM_PACKAGE)
            appContext.sendBroadcast(exitIntent)
        } catch (e: Exception) {
            Log.e(TAG, "[UCAM_ARBITER] Failed to send UCAM exit broadcast ($reason)", e)
            exitLatch = null
            return false
        }

        if (!hasListener) {
            // Without listener access the wait is blind and the result is true whether or not UCAM
            // left.
            sleepQuietly(UcamArbiterPolicy.UCAM_EXIT_BLIND_WAIT_MS)
            exitLatch = null
            return true
        }

        val done = try {
            val released = latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            // A timeout still succeeds if the flag has cleared, for example when a scan cleared it
            // just before the deadline.
            released || !ucamNotificationActive
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        } finally {
            // Cleared in finally so later notification events never count down a stale latch.
            exitLatch = null
        }
        // The camera release is recorded only on this confirmed path, not after a blind wait.
        if (done) {
            CameraSettingsService.getInstance(appContext)
                .noteCameraRelease("ucam_exit_$reason")
        } else {
            Log.w(TAG, "[UCAM_ARBITER] UCAM did not exit within ${timeoutMs}ms ($reason) — UCAM version may not support exit broadcast")
        }
        return done
    }

    fun start() {
        // Repeat calls do nothing while running.
        if (isRunning) return
        isRunning = true

        logUcamInstallStatus()
        logNotificationListenerStatus()

        // Example: starting at time T makes the first query cover T minus 600000 ms up to the
        // first poll.
        lastUsageQueryAtMs = System.currentTimeMillis() - USAGE_INITIAL_LOOKBACK_MS
        mainHandler.post(usagePollRunnable)

        hasUsageAccess()
    }

    /**
     * Stops further polls only; exit and yield threads already running carry on.
     */
    fun stop() {
        isRunning = false
        mainHandler.removeCallbacks(usagePollRunnable)
    }

    /** Releases the USB camera for an external app on a worker thread, debounced. */
    fun yieldUsbToExternalApp(reason: String) {
        // Shares the 2000 ms debounce and lastYieldAtMs with yields triggered by UCAM starting.
        releaseUsbForUcam(reason)
    }

    companion object {
        private const val TAG = "UcamPresenceMonitor"

        const val UCAM_PACKAGE = "com.fvu.camera"

        /** How often to sample UsageStats for foreground changes (background polling). */
        private const val USAGE_POLL_INTERVAL_MS = 3000L

        /** Avoid rapid yield toggling when start events fire repeatedly. */
        private const val YIELD_DEBOUNCE_MS = 2000L

        /** Events older than this are ignored on first poll after app start. */
        private const val USAGE_INITIAL_LOOKBACK_MS = 10L * 60_000L

        /**
         * Volatile so the unlocked read in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: UcamPresenceMonitor? = null

        /**
         * Double-checked locking builds one instance; only the first caller's context is used.
         */
        fun getInstance(context: Context): UcamPresenceMonitor {
            return instance ?: synchronized(this) {
                instance ?: UcamPresenceMonitor(context.applicationContext).also { instance = it }
            }
        }
    }
}
