/*
 * Static pass-throughs to the window-insets animation and SDK extension APIs, so callers reach
 * these platform classes through one holder. Each method makes one call or one cast.
 */
package platform.compat;

import android.graphics.Insets;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ext.SdkExtensions;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsAnimationControlListener;
import android.view.WindowInsetsAnimationController;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class InsetsCompat {
    public static int getSdkExtensionVersion() {
        // Build.VERSION_CODES.R is API level 30, so this returns the extension version installed
        // for that level.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation createInsetsAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static WindowInsetsAnimationControlListener asInsetsAnimationControlListener(Object control) {
        // Throws ClassCastException if control does not implement the listener interface.
        return (WindowInsetsAnimationControlListener) control;
    }

    public static void noOp() {
    }

    public static void applyInsets(WindowInsetsAnimationController animationController, Insets insets) {
        // Alpha 1.0 keeps the insets fully visible, and fraction 0.0 is passed as the animation
        // progress.
        animationController.setInsetsAndAlpha(insets, 1.0f, 0.0f);
    }

    public static void controlInsetsAnimation(WindowInsetsController imeHiddenInset, int type, CancellationSignal cancellationSignal,
                                              WindowInsetsAnimationControlListener animationControlListener) {
        // A duration of -1 and a null interpolator request a controlled animation with no fixed
        // end, driven through the listener's controller.
        imeHiddenInset.controlWindowInsetsAnimation(type, -1L, null, cancellationSignal, animationControlListener);
    }
}
