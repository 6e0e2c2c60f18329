package androidx.activity;

import android.content.IntentSender;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.profileinstaller.DeviceProfileWriter;

public final class k implements Runnable {
    public final int a;

    public final Object b;

    public final Object d;

    public final int c;

    /**
     * The argument order differs from the field order: the second int selects the branch and the
     * first is passed through as c.
     */
    public k(int value, int value2, Object defaultClass, Object instance) {
        this.a = value2;
        this.b = defaultClass;
        this.c = value;
        this.d = instance;
    }

    @Override
    public final void run() {
        // b and d must match the casts of the chosen branch, or run() throws ClassCastException.
        switch (this.a) {
            case 0:
                ComponentActivity$activityResultRegistry$1.d((ComponentActivity$activityResultRegistry$1) this.b, this.c, (ActivityResultContract.SynchronousResult) this.d);
                return;
            case 1:
                ComponentActivity$activityResultRegistry$1.c((ComponentActivity$activityResultRegistry$1) this.b, this.c, (IntentSender.SendIntentException) this.d);
                return;
            default:
                DeviceProfileWriter.a((DeviceProfileWriter) this.b, this.c, this.d);
        }
    }
}
