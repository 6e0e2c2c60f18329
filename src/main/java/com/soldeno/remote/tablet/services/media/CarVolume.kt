/*
 * Routes volume up, down, set, read and mute either to SoundClient or to AudioManager's music
 * stream. Which path is used depends on whether the com.syu.ms/app.ToolkitService component
 * resolves, and every public method checks that through isSyu, which asks once and caches the
 * answer. To restore after unmuting, the standard path keeps its pre-mute percent in
 * volumeBeforeMute, while the SYU path keeps its level in SoundClient.savedVolume.
 */
package com.soldeno.remote.tablet.services.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import app.media.SoundClient

/**
 * Volume control: SYU car audio via [SoundClient], standard STREAM_MUSIC otherwise.
 *
 * [isSyu] is resolved once and cached. On an SYU unit, volume keys and levels go
 * through SoundClient; on a normal Android car AudioManager is used.
 */
object CarVolume {

    private const val STREAM = AudioManager.STREAM_MUSIC
    private const val TAG = "CarVolume"

    /**
     * Null until the first isSyu call stores the result. Concurrent first calls may each resolve
     * and write it.
     */
    @Volatile private var syu: Boolean? = null
    /**
     * Percent saved by setMuted on the standard path and restored on unmute. Null means nothing is
     * saved, so unmuting falls back to 50.
     */
    @Volatile private var volumeBeforeMute: Int? = null

    private fun audio(context: Context) =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun adjust(context: Context, direction: Int) {
        try {
            // Exceptions are logged and swallowed, so a volume key never throws to the caller.
            audio(context).adjustStreamVolume(STREAM, direction, AudioManager.FLAG_SHOW_UI)
        } catch (e: Throwable) {
            Log.e(TAG, "adjustStreamVolume failed", e)
        }
    }

    fun down(context: Context) {
        if (isSyu(context)) SoundClient.sendVolume(context, -2)
        else adjust(context, AudioManager.ADJUST_LOWER)
    }

    fun isSyu(context: Context): Boolean {
        syu?.let { return it }
        val pm = context.packageManager
        // With flags 0, resolveService returns null when no installed service matches this
        // explicit component, so the result is true only if that component exists.
        val result = pm.resolveService(
            Intent("com.syu.ms.toolkit").setComponent(
                ComponentName("com.syu.ms", "app.ToolkitService")
            ),
            0
        ) != null
        syu = result
        return result
    }

    /** Current volume 0–100, or null if the volume can't be read. */
    fun percent(context: Context): Int? {
        // Returned as SoundClient holds it, so this can be null on the SYU path as well.
        if (isSyu(context)) return SoundClient.currentVolume
        val am = audio(context)
        val max = am.getStreamMaxVolume(STREAM)
        // Integer division truncates, so index 7 of max 15 gives 700 / 15 = 46. A max of 0 yields
        // null instead of dividing by zero.
        return if (max > 0) am.getStreamVolume(STREAM) * 100 / max else null
    }

    /** null → toggle; true/false → explicit. */
    fun setMuted(context: Context, muted: Boolean?) {
        if (isSyu(context)) {
            if (muted == null) {
                SoundClient.sendVolume(context, -5)
                val v = SoundClient.currentVolume
                // Only local bookkeeping after the toggle: a positive level is saved and recorded
                // as 0. Otherwise the saved level (or 50) becomes current and the saved value is
                // cleared.
                if (v != null && v > 0) { SoundClient.savedVolume = v; SoundClient.currentVolume = 0 }
                else {
                    SoundClient.currentVolume = SoundClient.savedVolume ?: 50
                    SoundClient.savedVolume = null
                }
            } else {
                val v = SoundClient.currentVolume
                if (muted) {
                    // Already at 0 returns early, so the saved level is not overwritten with 0.
                    // With an unknown level, the saved value stays and volume is forced to 0.
                    if (v != null && v == 0) return
                    if (v != null) SoundClient.savedVolume = v
                    SoundClient.setVolume(context, 0)
                } else {
                    // Unmuting does nothing while the volume is already above 0.
                    if (v != null && v > 0) return
                    SoundClient.setVolume(context, SoundClient.savedVolume ?: 50)
                    SoundClient.savedVolume = null
                }
            }
            return
        }
        // An unreadable volume counts as 0, so a toggle then unmutes.
        val cur = percent(context) ?: 0
        val isMuted = muted ?: (cur > 0)
        if (isMuted) {
            if (cur == 0) return
            volumeBeforeMute = cur
            setPercent(context, 0)
        } else {
            if (cur > 0) return
            setPercent(context, volumeBeforeMute ?: 50)
            volumeBeforeMute = null
        }
    }

    fun setPercent(context: Context, percent: Int) {
        if (isSyu(context)) { SoundClient.setVolume(context, percent); return }
        val am = audio(context)
        val max = am.getStreamMaxVolume(STREAM)
        // Rounds up so any nonzero percent maps to at least index 1: with max 15, 1% gives (15 +
        // 99) / 100 = 1 and 46% gives 7, matching percent's truncation. coerceIn clamps
        // out-of-range input.
        val target = (percent * max + 99) / 100
        try {
            am.setStreamVolume(STREAM, target.coerceIn(0, max), AudioManager.FLAG_SHOW_UI)
        } catch (e: Throwable) {
            Log.e(TAG, "setStreamVolume failed", e)
        }
    }

    fun up(context: Context) {
        if (isSyu(context)) SoundClient.sendVolume(context, -1)
        else adjust(context, AudioManager.ADJUST_RAISE)
    }
}
