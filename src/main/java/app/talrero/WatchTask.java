/*
 * Runnable whose kind 0 blocks the calling thread, polling every 10 ms, until the controller has
 * frames and a stream time no earlier than since, or until 5000 ms have passed since since. Kind 1
 * just forwards since and the target to the service's static helper, and other kinds do nothing.
 * Checked exceptions such as an interrupted sleep escape unchecked through sneakyThrow.
 */
package app.talrero;

import android.os.SystemClock;

import com.huiying.cameramjpeg.UvcCamera;
import com.soldeno.remote.tablet.CameraForegroundService;

/**
 * Background task selected by kind: 0 waits for a fresh frame and 1 runs socket initialisation.
 */
public final class WatchTask implements Runnable {
    public final int kind;
    /**
     * For kind 0 this must be a SystemClock.elapsedRealtime value, because both deadline checks
     * subtract it from that clock.
     */
    public final long since;
    public final Object target;

    public WatchTask(int kind, long since, Object target) {
        this.kind = kind;
        this.since = since;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    long startTime = this.since;
                    TalreRoController talreRoController = (TalreRoController) this.target;
                    // Cheap first pass that reads only lastStreamTime without the lock; it ends
                    // when a stream time at or after since is seen or the deadline passes.
                    while (SystemClock.elapsedRealtime() - startTime < 5000L && talreRoController.lastStreamTime < startTime) {
                        Thread.sleep(10);
                    }
                    SystemClock.elapsedRealtime();
                    while (true) {
                        // Shares the deadline of the first loop, counted from since and not from
                        // now, so a since already older than 5000 ms makes the task return at
                        // once.
                        if (SystemClock.elapsedRealtime() - startTime >= 5000L) {
                            break;
                        }
                        boolean frameReady;
                        // Both conditions are read under the controller lock so the frame list and
                        // the timestamp are checked together.
                        synchronized (talreRoController.lock) {
                            frameReady = !talreRoController.frames.getFrames().isEmpty() && talreRoController.lastStreamTime >= startTime;
                        }
                        // A timeout and a ready frame both simply end the task; nothing reports
                        // which one happened.
                        if (frameReady) {
                            break;
                        } else {
                            Thread.sleep(10);
                        }
                    }
                    SystemClock.elapsedRealtime();
                    return;
                }
                case 1:
                    CameraForegroundService.Companion.runSocketInitialization(this.since, (CameraForegroundService) this.target);
                    return;
            }
        } catch (Throwable t) {
            // The catch also rethrows unchecked exceptions unchanged; sneakyThrow only lets
            // checked ones pass without a throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as InterruptedException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
