package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Passes every lifecycle change to one static handler, together with the dispatcher and activity
 * captured at construction.
 */
public final class e_2 implements LifecycleEventObserver {
    public final OnBackPressedDispatcher a;

    public final ComponentActivity b;

    public e_2(ComponentActivity instance, OnBackPressedDispatcher value) {
        this.a = value;
        this.b = instance;
    }

    @Override
    // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        ComponentActivity.f(this.a, this.b, source, event);
    }
}
