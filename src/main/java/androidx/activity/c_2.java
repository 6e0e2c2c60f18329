package androidx.activity;

public final class c_2 implements Runnable {
    public final int a;

    public final ComponentActivity b;

    public c_2(ComponentActivity instance, int value) {
        this.a = value;
        this.b = instance;
    }

    @Override
    public final void run() {
        // Only 0 is matched; every other value, negatives included, runs the second call.
        switch (this.a) {
            case 0:
                ComponentActivity.k(this.b);
                return;
            default:
                ComponentActivity.h(this.b);
                return;
        }
    }
}
