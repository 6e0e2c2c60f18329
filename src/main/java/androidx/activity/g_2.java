package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class g_2 implements LifecycleEventObserver {
    public final ComponentActivity b;

    public final int a;

    public g_2(ComponentActivity instance, int classId) {
        this.a = classId;
        this.b = instance;
    }

    @Override
    // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Only 0 is matched; every other classId takes the second handler with the same owner and
        // event.
        switch (this.a) {
            case 0:
                ComponentActivity.a(this.b, lifecycleOwner, event);
                return;
            default:
                ComponentActivity.j(this.b, lifecycleOwner, event);
                return;
        }
    }
}
