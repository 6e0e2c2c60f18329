/*
 * Runs once per reported frame number. It always sets the shared flag first, then checks that the
 * streamer still holds the same source object, is running, and has the same generation. Only then
 * does it queue one follow-up call on that streamer's executor. Arm 0 uses CameraStreamer with
 * code 1; any other arm uses ExtraCameraStreamer with code 2.
 */
package app.camera

import app.obralin.ExtraCameraStreamer
import app.obralin.DeferredCall
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class CaptureCompletionListener(
    private val flag: AtomicBoolean,
    private val target: Any, // CameraStreamer (arm 0) or ExtraCameraStreamer (any other arm)
    private val expect: Ref.ObjectRef<*>,
    private val gen: Int,
    private val arm: Int,
) : (Long) -> Unit {
    override fun invoke(frameNumber: Long) {
        when (arm) {
            0 -> {
                val streamer = target as CameraStreamer
                // The flag is set before the staleness check, so it records the callback even when
                // nothing gets queued.
                flag.set(true)
                // Only act if the streamer is still running the same source and generation.
                val current = synchronized(streamer) {
                    // Identity comparison: a replaced source fails even if equal. All three fields
                    // are read inside one synchronized block.
                    streamer.camera === expect.element && streamer.running &&
                        streamer.generation == gen
                }
                if (current) {
                    // The follow-up goes to the streamer's executor, not the calling thread.
                    streamer.executor.execute(IntCallbackRunnable(streamer, gen, 1))
                }
            }
            else -> {
                val streamer = target as ExtraCameraStreamer
                flag.set(true)
                val current = synchronized(streamer) {
                    streamer.cameraSource === expect.element && streamer.running &&
                        streamer.generation == gen
                }
                if (current) {
                    streamer.executor.execute(DeferredCall(streamer, gen, 2))
                }
            }
        }
    }
}
