package androidx.activity;

import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.InputMethodManager;
import android.window.BackEvent;

public abstract class a_2 {
    /**
     * The fourth argument goes to BackEvent as its swipe edge, and progress runs from 0 to 1.
     */
    public static BackEvent j(float touchX, float touchY, float progress, int sample) {
        return new BackEvent(touchX, touchY, progress, sample);
    }

    public static void l() {
    }

    public static void m(CursorAnchorInfo.Builder builder, float left, float top, float right, float bottom) {
        builder.addVisibleLineBounds(left, top, right, bottom);
    }

    /**
     * Lets view accept handwriting delegated from another view.
     */
    public static void p(InputMethodManager imm, View view) {
        imm.acceptStylusHandwritingDelegation(view);
    }
}
