package app.camera;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Runs callbacks on a specific [Handler]. */
public final class HandlerExecutor implements Executor {
    /** Variant selector; every variant posts to the handler. */
    public final int kind;
    public final Handler h;

    public HandlerExecutor(int kind, Handler h) {
        this.kind = kind;
        this.h = h;
    }

    @Override
    public final void execute(Runnable command) {
        switch (kind) {
            case 0:
                {
                    h.post(command);
                    return;
                }
            default:
                {
                    h.post(command);
                    return;
                }
        }
    }
}
