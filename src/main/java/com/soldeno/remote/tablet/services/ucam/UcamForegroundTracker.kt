package com.soldeno.remote.tablet.services.ucam

/**
 * Tracks whether the UCAM app is in the foreground from activity events for
 * its package. Pure bookkeeping, no Android APIs.
 *
 * UCAM can have several resumed activities at once, so a resumed set is
 * kept; background starts when it empties.
 */
class UcamForegroundTracker(private val packageName: String) {

    private val resumedActivities = mutableSetOf<String>()
    var backgroundSinceMs: Long? = null
        private set

    val isForeground: Boolean get() = resumedActivities.isNotEmpty()

    fun onEvent(eventPackage: String?, className: String?, type: Int, timeMs: Long) {
        if (eventPackage != packageName) return
        // Null class names all map to one shared key, so such resume and pause events still pair
        // up.
        val cls = className ?: "?"
        when (type) {
            ACTIVITY_RESUMED -> {
                resumedActivities.add(cls)
                backgroundSinceMs = null
            }
            ACTIVITY_PAUSED,
            ACTIVITY_STOPPED,
            ACTIVITY_DESTROYED -> {
                // Only arm the background time when a known activity was
                // removed and none is left resumed.
                val removed = resumedActivities.remove(cls)
                // Removing an untracked class, or a repeated pause, leaves the existing background
                // time as it was.
                if (removed && resumedActivities.isEmpty()) backgroundSinceMs = timeMs
            }
        }
    }

    /**
     * UCAM's process started with no known resumed activity: treat it as
     * background from [timeMs] unless a background time is already set.
     */
    fun onUcamProcessStarted(timeMs: Long) {
        // An existing background time is kept, so a process restart does not restart the exit
        // delay.
        if (resumedActivities.isEmpty() && backgroundSinceMs == null) {
            backgroundSinceMs = timeMs
        }
    }

    fun reset() {
        resumedActivities.clear()
        backgroundSinceMs = null
    }

    companion object {
        const val ACTIVITY_RESUMED = 1
        const val ACTIVITY_PAUSED = 2
        /**
         * These must match the event type codes passed to onEvent. Any other type is ignored.
         */
        const val ACTIVITY_STOPPED = 23
        const val ACTIVITY_DESTROYED = 24
    }
}
