/*
 * Function0 that, for kind 1, opens USB for vision on the controller with the given reason and
 * logs any Exception it throws. Afterwards it always clears opening, stamps lastActionTime and
 * notifies sessions. Every other kind throws IllegalStateException naming the kind.
 */
package app.tasks;

import app.talrero.TalreRoController;

import android.os.SystemClock;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredCall implements Function0 {
    public final Object argument;
    public final int kind;
    public final Object target;

    public DeferredCall(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                TalreRoController talreRoController = (TalreRoController) this.target;
                String reason = (String) this.argument;
                try {
                    talreRoController.openUsbForVision(reason);
                } catch (Exception e) {
                    Log.e("A8TalreRo", "Open for Vision failed (" + reason + ")", e);
                } finally {
                    talreRoController.opening = false;
                    talreRoController.lastActionTime = SystemClock.elapsedRealtime();
                    talreRoController.notifySessions();
                }
                return Unit.INSTANCE;
        }
        throw new IllegalStateException("kind " + this.kind);
    }
}
