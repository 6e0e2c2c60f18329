package com.soldeno.remote.tablet.services.ucam

/**
 * Pure "who gets the camera" decision logic for the RemoteLive ↔ UCAM
 * arbitration. No Android APIs, so every timer / state edge case can be
 * covered by plain JVM tests.
 */
object UcamArbiterPolicy {

    const val UCAM_EXIT_ACTION = "android.action.kill.process"

    const val UCAM_EXIT_BLIND_WAIT_MS = 1_000L

    /** Cap on waiting for UCAM to exit. */
    const val UCAM_EXIT_TIMEOUT_MS = 3_000L

    /**
     * How long after a session starts it counts as viewing while no remote
     * viewer has joined yet.
     */
    const val LIVE_VIEWER_JOIN_GRACE_MS = 30_000L

    /** How long UCAM must have been in the background before it is asked to exit. */
    const val UCAM_BACKGROUND_EXIT_DELAY_MS = 10_000L

    /**
     * Start times here and nowMs must come from the same millisecond clock, since only their
     * difference is used.
     */
    data class LiveSession(
        val sessionActive: Boolean,
        val sessionStartedAtMs: Long,
        val webrtcPublishingOrStarting: Boolean,
        val remoteViewers: Int,
        val jpegStreaming: Boolean
    )

    /** What to do when UCAM's process appears. */
    enum class UcamStartedAction {
        /** The phone is already viewing: take the camera back from UCAM. */
        PREEMPT_UCAM,
        /** The phone is not viewing: leave the camera to UCAM. */
        YIELD_TO_UCAM
    }

    fun isPhoneViewingLive(session: LiveSession, nowMs: Long): Boolean {
        if (!session.sessionActive) return false
        val elapsed = nowMs - session.sessionStartedAtMs
        return when {
            // The WebRTC branch is checked first, so a session that is also JPEG streaming never
            // gets the longer JPEG TTL. Example: started at 0 with no viewers counts as viewing at
            // 29_999 but not at 30_000.
            session.webrtcPublishingOrStarting ->
                // A connected WebRTC viewer keeps the session active; before
                // the first viewer joins, the join grace window applies.
                session.remoteViewers > 0 || elapsed < LIVE_VIEWER_JOIN_GRACE_MS
            // JPEG streaming has no viewer count, so it is bounded by its own TTL.
            session.jpegStreaming -> elapsed < JPEG_ONLY_TTL_MS
            else -> elapsed < LIVE_VIEWER_JOIN_GRACE_MS
        }
    }

    /**
     * UCAM is asked to exit when it is alive, the phone is not viewing, and it
     * has been known to be in the background for at least
     * [UCAM_BACKGROUND_EXIT_DELAY_MS].
     */
    fun shouldExitIdleUcam(
        ucamAlive: Boolean,
        phoneViewing: Boolean,
        ucamForeground: Boolean?,
        ucamBackgroundSinceMs: Long?,
        nowMs: Long
    ): Boolean {
        if (!ucamAlive || phoneViewing) return false
        // A null foreground state (unknown) blocks the exit like foreground does, so only a
        // confirmed background can lead to asking UCAM to exit.
        if (ucamForeground != false) return false
        // With no recorded background time, UCAM is never asked to exit. Example: background since
        // 5_000 and now 15_000 gives 10_000, which meets the delay, so it exits.
        return ucamBackgroundSinceMs?.let { nowMs - it >= UCAM_BACKGROUND_EXIT_DELAY_MS } == true
    }

    /** How a library USB start gets the camera ready. */
    enum class LibraryUsbAction { READY, EXIT_UCAM_THEN_REOPEN, REOPEN }

    fun libraryUsbAction(
        ucamActive: Boolean,
        cameraInit: Boolean,
        usbNeedsReopen: Boolean
    ): LibraryUsbAction = when {
        // A live UCAM wins over an already initialised camera, so the camera is always reopened
        // after UCAM exits.
        ucamActive -> LibraryUsbAction.EXIT_UCAM_THEN_REOPEN
        cameraInit ->
            if (usbNeedsReopen) LibraryUsbAction.REOPEN else LibraryUsbAction.READY
        // Camera not open yet: make sure UCAM is gone before reopening.
        else -> LibraryUsbAction.EXIT_UCAM_THEN_REOPEN
    }

    /** UCAM's process just appeared. */
    fun onUcamStarted(phoneViewing: Boolean): UcamStartedAction =
        if (phoneViewing) UcamStartedAction.PREEMPT_UCAM
        else UcamStartedAction.YIELD_TO_UCAM

    /** How long after the last library activity the library session still counts as viewing. */
    const val LIBRARY_ACTIVITY_TTL_MS = 3 * 60 * 1000L

    /** How long a JPEG-only live session counts as viewing. */
    const val JPEG_ONLY_TTL_MS = 15 * 60 * 1000L

    fun isPhoneViewingLibrary(
        sessionActive: Boolean,
        lastActivityAtMs: Long,
        videoBusy: Boolean,
        nowMs: Long
    ): Boolean {
        if (!sessionActive) return false
        // A busy video keeps the session viewing however old the last activity is. Otherwise last
        // activity at 0 stops counting at 180_000.
        if (videoBusy) return true
        return nowMs - lastActivityAtMs < LIBRARY_ACTIVITY_TTL_MS
    }
}
