package app.talrero;

import android.os.SystemClock;

import com.huiying.cameramjpeg.UvcCamera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Watchdog actions selected by kind. Kinds 0 to 3 return Unit; any other kind returns whether
 * clients are active.
 */
public final class WatchdogCheck implements Function0 {
    public final int kind;
    public final TalreRoController watchdog;

    public WatchdogCheck(TalreRoController watchdog, int kind) {
        this.kind = kind;
        this.watchdog = watchdog;
    }

    @Override
    public final Object invoke() {
        Unit unit;
        switch (this.kind) {
            case 0:
                TalreRoController talreRoController = this.watchdog;
                // The preview is reopened only when there is no active session and ucam is
                // inactive.
                if (talreRoController.activeSession == null && !talreRoController.isUcamActive()) {
                    UvcCamera camera = UvcCamera.f();
                    if (!camera.c) {
                        unit = Unit.INSTANCE;
                    } else {
                        // Release comes before open, and sessions are notified only after the
                        // reopen.
                        talreRoController.getPreviewController().release();
                        talreRoController.getPreviewController().open();
                        talreRoController.notifySessions();
                        unit = Unit.INSTANCE;
                    }
                } else {
                    unit = Unit.INSTANCE;
                }
                return unit;
            case 1:
                TalreRoController talreRoController2 = this.watchdog;
                if (talreRoController2.hasActiveSession()) {
                    unit = Unit.INSTANCE;
                } else if (talreRoController2.isCameraInUse()) {
                    unit = Unit.INSTANCE;
                } else {
                    UvcCamera camera2 = UvcCamera.f();
                    if (camera2.c) {
                        talreRoController2.getPreviewController().close("vendor_vision_idle");
                    }
                    unit = Unit.INSTANCE;
                }
                return unit;
            case 2:
                TalreRoController talreRoController3 = this.watchdog;
                // restorePreview runs only while a vision session exists and neither an active
                // session nor ucam holds the camera.
                if (talreRoController3.activeSession == null && !talreRoController3.isUcamActive() && talreRoController3.hasVisionSession()) {
                    talreRoController3.restorePreview("watchdog");
                }
                return Unit.INSTANCE;
            case 3:
                TalreRoController talreRoController4 = this.watchdog;
                if (talreRoController4.hasVisionSession() && talreRoController4.activeSession == null && !talreRoController4.isUcamActive() && !talreRoController4.isWebRtcPublishing()) {
                    // Grace period: a frame within the last 2500 ms skips the restart. For
                    // example, a last frame 1000 ms ago does nothing, while 3000 ms ago stops and
                    // restarts the preview.
                    if (SystemClock.elapsedRealtime() - talreRoController4.lastStreamTime < 2500) {
                        unit = Unit.INSTANCE;
                    } else {
                        // Stop precedes start, and m is called only after the preview has
                        // restarted.
                        talreRoController4.getPreviewController().stop();
                        talreRoController4.getPreviewController().start();
                        UvcCamera.f().m();
                        unit = Unit.INSTANCE;
                    }
                } else {
                    unit = Unit.INSTANCE;
                }
                return unit;
            default:
                return Boolean.valueOf(this.watchdog.hasActiveSession());
        }
    }
}
