package com.soldeno.remote.tablet.services.library

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Coordinates camera access between a background item loop and user-issued
 * operations. User operations take priority: a queued user op pauses any
 * in-flight background item and waits for it to end.
 *
 * `userBusy` is an extra "a user op is already running" probe that is checked
 * alongside the gate's own count of pending user ops.
 */
class LibraryCameraGate(private val userBusy: () -> Boolean = { false }) {

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var pendingUserOps = 0
    private var backgroundItemRunning = false

    /**
     * Cancels the in-flight background item. Invoked (outside the gate lock)
     * only when a background item is running.
     */
    @Volatile
    var abortBackgroundItem: (() -> Unit)? = null

    /**
     * Called before launching a background item. Blocks until no user op is pending
     * and the user-busy probe is clear, then marks a background item running.
     * Returns false if `isCancelled()` becomes true while waiting.
     */
    @Throws(InterruptedException::class)
    fun beginBackgroundItem(isCancelled: () -> Boolean, pollMs: Long = 200): Boolean {
        lock.withLock {
            while (!isCancelled()) {
                if (pendingUserOps == 0 && !userBusy()) {
                    backgroundItemRunning = true
                    return true
                }
                // Timed wait, because userBusy() and isCancelled() never signal this condition and
                // must be re-polled every pollMs.
                changed.await(pollMs, TimeUnit.MILLISECONDS)
            }
            return false
        }
    }

    /** Finishes the current background item and wakes queued user ops. */
    fun endBackgroundItem() {
        lock.withLock {
            backgroundItemRunning = false
            changed.signalAll()
        }
    }

    /**
     * Called at the top of a user op. Records intent, pauses any background item,
     * and waits (bounded) until no background item is running.
     * Returns false if the background item did not end within [timeoutMs].
     * The caller MUST call [endUserOp] when its operation finishes.
     */
    fun beginUserOp(timeoutMs: Long): Boolean {
        val needsAbort = lock.withLock {
            // Counted under the same lock that beginBackgroundItem checks, so no new background
            // item can start between here and the abort below.
            pendingUserOps++
            backgroundItemRunning
        }
        // Abort outside the gate lock.
        if (needsAbort) abortBackgroundItem?.invoke()
        // The pending count stays raised even when this returns false, so endUserOp is still
        // required.
        return lock.withLock {
            var remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (backgroundItemRunning && remaining > 0) {
                // awaitNanos returns the time left, so spurious wakeups never stretch the total
                // wait beyond timeoutMs.
                remaining = changed.awaitNanos(remaining)
            }
            !backgroundItemRunning
        }
    }

    /** Finishes a user op and wakes the background loop / other waiters. */
    fun endUserOp() {
        lock.withLock {
            // Keeps an unmatched endUserOp from driving the count negative.
            if (pendingUserOps > 0) pendingUserOps--
            changed.signalAll()
        }
    }

    /** True while a user op is queued or the user-busy probe reports busy. */
    fun isUserPriorityActive(): Boolean = lock.withLock { pendingUserOps > 0 } || userBusy()

    /** Wakes waiters after an external state change. */
    fun notifyStateChanged() {
        lock.withLock { changed.signalAll() }
    }
}
