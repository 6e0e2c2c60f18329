package app.talrero;

import android.os.SystemClock;

import app.camera2.CameraSettingsService;

import com.huiying.cameramjpeg.UvcCamera;
import com.soldeno.remote.tablet.CameraForegroundService;
import com.soldeno.remote.tablet.core.NotificationListenerPermissionHelper;
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor;

import kotlin.Unit;

/**
 * Background task selected by kind: 0 waits for a fresh frame, 1 runs socket initialisation, and
 * any other kind handles a delayed camera idle check.
 */
public final class WatchTask implements Runnable {
    public final int kind;
    public final long since;
    public final Object target;

    public WatchTask(int i, long j, Object obj) {
        this.kind = i;
        this.since = j;
        this.target = obj;
    }

    /**
     * This constructor always sets kind 2. Here since carries a request id that is compared
     * against requestCounter.
     */
    public WatchTask(long j, String str, CameraSettingsService cameraSettingsService) {
        this.kind = 2;
        this.target = cameraSettingsService;
        this.since = j;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    long startTime = this.since;
                    TalreRoController talreRoController = (TalreRoController) this.target;
                    // Phase one polls every 10 ms until a stream timestamp at or after startTime
                    // appears, giving up 5000 ms after startTime.
                    while (SystemClock.elapsedRealtime() - startTime < 5000L && talreRoController.lastStreamTime < startTime) {
                        Thread.sleep(10);
                    }
                    SystemClock.elapsedRealtime();
                    while (true) {
                        // Both phases share one 5000 ms budget measured from startTime, not from
                        // the end of phase one.
                        if (SystemClock.elapsedRealtime() - startTime >= 5000L) {
                            break;
                        }
                        boolean frameReady;
                        // The queue and the timestamp are read together under the lock, so both
                        // describe the same moment.
                        synchronized (talreRoController.lock) {
                            frameReady = !talreRoController.frameQueue.frames.isEmpty() && talreRoController.lastStreamTime >= startTime;
                        }
                        // Stops once a frame is queued and the timestamp is fresh. A timeout
                        // simply returns, with no error.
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
                    CameraForegroundService.runSocketInitialization(this.since, (CameraForegroundService) this.target);
                    return;
                default: {
                    CameraSettingsService cameraSettingsService = (CameraSettingsService) this.target;
                    long requestId = this.since;
                    synchronized (cameraSettingsService.cameraMonitor) {
                        // Only the current request acts. If the counter no longer equals this
                        // task's id, nothing happens and restartPending is left untouched.
                        if (requestId == cameraSettingsService.requestCounter.get()) {
                            cameraSettingsService.restartPending.set(false);
                            boolean previewReady;
                            // A throwing readiness check counts as not ready, so the camera still
                            // goes to standby or is released.
                            try {
                                previewReady = (Boolean) cameraSettingsService.previewReadyCheck.invoke();
                            } catch (Throwable e) {
                                previewReady = false;
                            }
                            if (!previewReady) {
                                UvcCamera camera = UvcCamera.f();
                                // Standby requires all four conditions: c true, u_3 false,
                                // notification listener permission enabled, and ucam inactive.
                                // Otherwise the camera is released.
                                boolean canStandby = camera.c && !camera.u_3 && NotificationListenerPermissionHelper.INSTANCE.isEnabled(cameraSettingsService.context) && !UcamPresenceMonitor.Companion.getInstance(cameraSettingsService.context).isUcamActive();
                                if (canStandby) {
                                    UvcCamera standbyCamera = UvcCamera.f();
                                    try {
                                        standbyCamera.getClass();
                                        UvcCamera.z = null;
                                    } catch (Exception e) {
                                        // ignored, standby proceeds regardless
                                    }
                                    standbyCamera.r();
                                    // standby is set only after r returns.
                                    cameraSettingsService.standby = true;
                                } else {
                                    cameraSettingsService.releaseCamera();
                                }
                            }
                        }
                        Unit unit = Unit.INSTANCE;
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including an interrupt during Thread.sleep, leaves run unchanged.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as InterruptedException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
