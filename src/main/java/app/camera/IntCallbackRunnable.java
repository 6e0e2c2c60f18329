/*
 * Wraps a target and an int so the value can be handed to the target later, when the Runnable
 * runs.
 */
package app.camera;

/** Delivers an int value to a target, selected by {@link #kind}. */
public final class IntCallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public IntCallbackRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 both cast target to IntCallbackTarget, which throws ClassCastException for
        // any other type; every other kind does nothing.
        switch (kind) {
            case 0:
                ((IntCallbackTarget) target).accept(value);
                return;
            case 1:
                ((IntCallbackTarget) target).accept(value);
                return;
        }
    }
}
