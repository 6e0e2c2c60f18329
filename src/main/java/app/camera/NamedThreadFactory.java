/*
 * Maps kind to a thread name and a daemon setting for the threads an executor asks for.
 */
package app.camera;

import java.util.concurrent.ThreadFactory;

/** Creates named threads for the background workers, selected by {@link #kind}. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Kinds 1, 2 and 5 give daemon threads, which do not keep the JVM alive. Kind 0 and every
        // unlisted kind, such as 3 or 4, give ordinary non-daemon threads, and all the unlisted
        // kinds share one name.
        switch (kind) {
            case 0:
                return new Thread(r, "UvxRecovery");
            case 1:
                {
                    Thread t = new Thread(r, "socket-camera_session");
                    t.setDaemon(true);
                    return t;
                }
            case 2:
                {
                    Thread t = new Thread(r, "A8HubCmd");
                    t.setDaemon(true);
                    return t;
                }
            case 5:
                {
                    Thread t = new Thread(r, "CameraSyncTime");
                    t.setDaemon(true);
                    return t;
                }
            default:
                return new Thread(r, "ExtraRecovery");
        }
    }
}
