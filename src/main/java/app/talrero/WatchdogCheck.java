/*
 * Function0 that runs one controller check chosen by kind and mostly returns Unit. Kinds 0, 2 and
 * 3 act only when activeSession is null and isUcamActive is false, and kind 1 acts only when
 * hasActiveSession and isCameraInUse are both false. Under those guards, kind 0 reopens the
 * preview, kind 1 closes it, kind 2 restores it, and kind 3 restarts it when the stream has gone
 * quiet. Any other kind instead returns a Boolean from hasActiveSession.
 */
package app.talrero;

import android.os.SystemClock;

import com.huiying.cameramjpeg.UvcCamera;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
                if (this.watchdog.activeSession == null && !this.watchdog.isUcamActive()) {
                    // With UvcCamera.f().c false the reopen is skipped entirely.
                    if (!UvcCamera.f().c) {
                        unit = Unit.INSTANCE;
                    } else {
                        // The preview is released before it is opened, and sessions are notified
                        // only after the reopen.
                        this.watchdog.getPreviewController().release();
                        this.watchdog.getPreviewController().open();
                        this.watchdog.notifySessions();
                        unit = Unit.INSTANCE;
                    }
                } else {
                    unit = Unit.INSTANCE;
                }
                return unit;
            case 1:
                if (this.watchdog.hasActiveSession()) {
                    unit = Unit.INSTANCE;
                } else if (this.watchdog.isCameraInUse()) {
                    unit = Unit.INSTANCE;
                } else {
                    if (UvcCamera.f().c) {
                        // The close is issued only when UvcCamera.f().c is true; otherwise the
                        // check returns without doing anything.
                        this.watchdog.getPreviewController().close("vendor_vision_idle");
                    }
                    unit = Unit.INSTANCE;
                }
                return unit;
            case 2:
                // A restore also needs a vision session, so this is a no-op when nobody is
                // consuming vision.
                if (this.watchdog.activeSession == null && !this.watchdog.isUcamActive() && this.watchdog.hasVisionSession()) {
                    this.watchdog.restorePreview("watchdog");
                }
                return Unit.INSTANCE;
            case 3:
                if (this.watchdog.hasVisionSession() && this.watchdog.activeSession == null && !this.watchdog.isUcamActive() && !this.watchdog.isWebRtcPublishing()) {
                    // Grace window of 2500 ms: if the last stream time was 1000 ms ago nothing
                    // happens, but at 3000 ms the preview is stopped, started, and then
                    // UvcCamera.f().m() is called.
                    if (SystemClock.elapsedRealtime() - this.watchdog.lastStreamTime < 2500) {
                        unit = Unit.INSTANCE;
                    } else {
                        this.watchdog.getPreviewController().stop();
                        this.watchdog.getPreviewController().start();
                        UvcCamera.f().m();
                        unit = Unit.INSTANCE;
                    }
                } else {
                    unit = Unit.INSTANCE;
                }
                return unit;
            default:
                // Unlike the other kinds this returns a Boolean, so callers must not assume the
                // result is always Unit.
                return Boolean.valueOf(this.watchdog.hasActiveSession());
        }
    }
}
