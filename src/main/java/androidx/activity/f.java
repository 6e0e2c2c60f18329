package androidx.activity;

import kotlin.jvm.functions.Function0;

public final class f implements Function0 {
    public final ComponentActivity b;

    public final int a;

    public f(ComponentActivity instance, int classId) {
        this.a = classId;
        this.b = instance;
    }

    @Override
    public final Object invoke() {
        // Values 0 to 3 have their own branch; 4 and above, and any negative value, fall to the
        // last call.
        switch (this.a) {
            case 0:
                return ComponentActivity.l(this.b);
            case 1:
                return ComponentActivity.g(this.b);
            case 2:
                return ComponentActivity.i(this.b);
            case 3:
                return ComponentActivity.d(this.b);
            default:
                return ComponentActivity.c(this.b);
        }
    }
}
