package androidx.activity;

import android.app.Notification;
import android.os.flagging.AconfigStorageReadException;
import android.window.BackEvent;

public abstract class b_2 {
    public static int a(AconfigStorageReadException ex) {
        return ex.getErrorCode();
    }

    public static Notification.ProgressStyle c() {
        return new Notification.ProgressStyle();
    }

    /**
     * Like the four-argument BackEvent, with the frame time in milliseconds added.
     */
    public static BackEvent f(float touchX, float touchY, float progress, int sample, long frameTimeMillis) {
        return new BackEvent(touchX, touchY, progress, sample, frameTimeMillis);
    }
}
