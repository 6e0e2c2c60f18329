package app.talrero

import android.os.SystemClock
import com.serenegiant.usb.IFrameCallback
import java.util.concurrent.atomic.AtomicBoolean

class FrameDispatcher(
    private val owner: Any?,
    private val kind: Int,
) : IFrameCallback {
    /**
     * kind 0 handles state bytes, kind 1 handles video frames, and any other kind only raises a
     * flag.
     */
    override fun onFrame(frame: ByteArray?) {
        when (kind) {
            0 -> {
                val hub = owner as TalreRoController
                // Frames shorter than 17 bytes are ignored: they are neither cached nor sent.
                if (frame != null && frame.size >= 17) {
                    // Suppress frames whose first 17 bytes are unchanged.
                    val last = hub.cachedBytes
                    if (last != null) {
                        var same = true
                        for (i in 0 until 17) {
                            if (last[i] != frame[i]) {
                                same = false
                                break
                            }
                        }
                        if (same) return
                    }
                    // A copy is cached and queued so later writes to the caller's array cannot
                    // change it.
                    val copy = frame.copyOf(frame.size)
                    hub.cachedBytes = copy
                    for (session in hub.sessions) {
                        if (!session.closed) {
                            // offerFirst puts the state ahead of any queued video frames.
                            session.queue.offerFirst(StreamCommand(106, copy))
                        }
                    }
                }
            }

            1 -> {
                val hub = owner as TalreRoController
                // Skip empty/bogus-sized frames.
                if (frame == null || frame.size == 0 || frame.size == 345600) return

                val now = SystemClock.elapsedRealtime()
                val playing = hub.getPreviewController().previewRestorePending
                val active = hub.activeSession

                // True if a NAL of type 5 (IDR slice) or 7 (SPS) is found while
                // walking the start codes. The walk stops at the first key NAL
                // or the first slice NAL (types 1..5).
                var isKey = false
                run {
                    var i = 0
                    val n = frame.size
                    // The bound keeps i+2 inside the frame. The 4-byte form checks i+4 separately.
                    // Example: "00 00 01 65" gives header=3, type 5, key.
                    while (i + 3 < n) {
                        // Find next start code 00 00 01 or 00 00 00 01.
                        if (frame[i] != 0.toByte() || frame[i + 1] != 0.toByte()) {
                            i++
                            continue
                        }
                        // Index of the NAL header following the start code.
                        val header = when {
                            frame[i + 2] == 1.toByte() -> i + 3
                            frame[i + 2] == 0.toByte() &&
                                i + 4 < n &&
                                frame[i + 3] == 1.toByte() -> i + 4
                            else -> -1
                        }
                        if (header >= 0 && header < n) {
                            // The low 5 bits of the NAL header give the type. 0x67 gives 7 and
                            // 0x65 gives 5.
                            val nalType = frame[header].toInt() and 0x1F
                            if (nalType == 5 || nalType == 7) isKey = true
                            // Other non-slice types (for example 6 or 9) keep the walk going. A
                            // type-1 slice ends it with isKey false.
                            if (!isKey && nalType !in 1..5) {
                                // Keep walking from after this NAL header.
                                i = header + 1
                                continue
                            }
                            break
                        }
                        // Advance one byte when no start code is found here.
                        i++
                    }
                }

                // Buffer resets, buffering and fan-out happen together under hub.lock.
                synchronized(hub.lock) {
                    // Drop the GOP buffer when the live state flips or after
                    // a gap of more than 1.5s since the last frame.
                    val bounced = playing != hub.wasPlaying
                    // Example: lastFrameTime 10000 and now 11600 give a gap of 1600 > 1500, so the
                    // buffer is cleared.
                    val resumed = (now - hub.lastFrameTime) > 1500L
                    if (bounced || resumed) {
                        hub.frames.frames.clear()
                        hub.frames.totalBytes = 0
                        // wasPlaying follows playing, so frames that stay in the same state don't clear
                        // the buffer again.
                        hub.wasPlaying = playing
                    }
                    hub.lastFrameTime = now
                    hub.frameBytes += frame.size
                    // While not live, buffer the frame and hand it to the
                    // registered frame callbacks.
                    if (!playing) {
                        hub.frames.addFrame(frame, isKey)
                        hub.lastStreamTime = now
                        hub.forcedPreview = false
                        for (cb in hub.frameCallbacks) cb.onFrame(frame)
                    }
                    for (session in hub.sessions) {
                        when {
                            !playing -> {
                                // Only sessions with bit 0 set get frames. The current frame is
                                // already buffered, so a first replay includes it.
                                if ((session.flags and 1) != 0) session.sendFrame(frame, isKey)
                            }

                            // While live, only the active session gets frames. Bit 1 is always
                            // set: a key frame is tagged 3, others 2.
                            active === session -> session.enqueueFrame(2 or (if (isKey) 1 else 0), frame)
                        }
                    }
                }
            }

            else -> {
                // The flag is only ever set here, never cleared.
                if (frame != null && frame.size != 345600) {
                    (owner as AtomicBoolean).set(true)
                }
            }
        }
    }
}
