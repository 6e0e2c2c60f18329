package app.talrero

import android.net.LocalSocket
import android.util.Log
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.LinkedBlockingDeque

/** Cap on bytes of frames queued for one client. */
private const val MAX_CLIENT_QUEUE_BYTES = 6L * 1024 * 1024

class ShareClient(
    val owner: TalreRoController,
    val socket: LocalSocket,
) {
    @Volatile
    var closed = false

    // Stream flags set by the client; bit 0 requests live frames.
    @Volatile var flags: Int = 0

    // Last status value sent in a type-101 message; -1 forces the next one out.
    var lastStatus: Int = -1

    // True once the buffered frames have been replayed to this client.
    // Reset on queue overflow so the next frames start from a fresh replay.
    @Volatile var synced: Boolean = false

    // Total bytes of frames currently queued for send.
    @Volatile var queuedBytes: Long = 0

    // Per-client counters: frames sent and overflow drops.
    @Volatile var sentCount: Long = 0
    @Volatile var droppedCount: Long = 0

    /** Outbound message queue. */
    val queue: LinkedBlockingDeque<StreamEvent> = LinkedBlockingDeque()

    /**
     * Add a frame to the outbound queue. If this would exceed the 6MB cap,
     * the queued frames are dropped and synced is reset instead. Returns
     * whether the frame was queued.
     */
    fun enqueueFrame(kind: Int, data: ByteArray): Boolean {
        if (closed) return false

        // Example: 5.5 MiB queued plus a 1 MiB frame exceeds 6 MiB, so the queued frames are
        // dropped and this frame is discarded too.
        if (queuedBytes + data.size > MAX_CLIENT_QUEUE_BYTES) {
            // Only video frames are removed; commands and replies stay queued. droppedCount counts
            // overflow events, not frames.
            if (queue.removeAll { it is StreamFrame }) {
                droppedCount++
            }
            queuedBytes = 0
            // The next sendFrame call replays the buffered frames before sending live ones.
            synced = false
            Log.w("A8TalreRo", "Vision too slow — dropped queued frames, resync from key frame")
            return false
        }

        queuedBytes += data.size
        return queue.offer(StreamFrame(System.currentTimeMillis(), kind, data))
    }

    /** Close idempotently. */
    fun close() {
        // The reader and writer both call close on exit; later calls return here.
        if (closed) return
        closed = true
        try {
            socket.shutdownInput()
        } catch (_: Throwable) {
        }
        try {
            socket.shutdownOutput()
        } catch (_: Throwable) {
        }
        try {
            socket.close()
        } catch (_: Throwable) {
        }
        queue.clear()
        // Only the call that actually removes the session ends playback and re-evaluates state.
        if (owner.sessions.remove(this)) {
            if (owner.activeSession == this) {
                owner.endPlayback(this)
            }
            // Clear this client's flags and re-evaluate the shared state.
            flags = 0
            TalreRoController.onClientsChanged(owner)
        }
    }

    /** Forward a frame to this session, replaying the buffered frames first if not yet synced. */
    fun sendFrame(
        frame: ByteArray,
        isKey: Boolean,
    ) {
        if (!synced) {
            // Replay the buffered GOP.
            if (owner.frames.frames.isNotEmpty()) {
                // The replay iterates a snapshot of the buffer.
                val frozen = ArrayList(owner.frames.frames)
                val count = frozen.size
                var idx = 0

                for (f in frozen) {
                    // The first frame gets bit 0 and all but the last get bit 2. Three frames give
                    // 5, 4, 0; a single frame gives 1.
                    val tagReplay = (if (idx < count - 1) 4 else 0) or (if (idx == 0) 1 else 0)
                    // An overflow dropped the key frame and left synced false: the next call
                    // replays again.
                    if (!enqueueFrame(tagReplay, f)) return
                    idx++
                }
                synced = true
                if (count > 1) count
            }
        } else {
            // After sync, live frames are tagged 1 for key and 0 otherwise.
            enqueueFrame(if (isKey) 1 else 0, frame)
        }
    }

    /**
     * Queue a reply (type 103) to this client at the front of the queue,
     * ahead of any queued video frames.
     */
    fun sendMessage(
        requestId: Int,
        result: Int,
        payload: ByteArray,
    ) {
        // Payload is requestId, result, length, then payload: 12 + n bytes, for example 17 bytes
        // for a 5-byte payload.
        val header = ByteBuffer.allocate(12 + payload.size).putInt(requestId).putInt(result).putInt(payload.size).put(
            payload,
        ).array()
        queue.offerFirst(StreamCommand(103, header))
    }

    /**
     * Queue a type-101 status message carrying [status] at the front of the
     * queue, unless the value equals the last one sent or the client is closed.
     */
    @Synchronized
    fun sendSetting(status: Int) {
        // Values equal to the last one sent are suppressed; lastStatus = -1 forces a resend.
        if (status == lastStatus) return
        if (closed) return
        lastStatus = status
        val payload = ByteBuffer.allocate(4).putInt(status).array()
        queue.offerFirst(StreamCommand(101, payload))
    }
}
