/*
 * Static shims over newer Android APIs: typed Bundle reads for notification extras, text layout
 * builders and configs, and casts of plain Objects to platform callback interfaces. Each Bundle
 * read uses the getParcelable overload that takes a class, which returns null when the key is
 * absent or holds another type.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.graphics.text.LineBreakConfig;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorBoundsInfo;
import android.window.OnBackInvokedCallback;

public abstract class CompatHelper {
    public static Bitmap getLargeIconBitmap(Bundle extras) {
        // getLargeIcon reads the same key as an Icon, so at most one of the two returns non-null
        // for a given bundle.
        return extras.getParcelable("android.largeIcon", Bitmap.class);
    }

    public static Object getIconFromBundle(Bundle bundle, String key) {
        return bundle.getParcelable(key, Icon.class);
    }

    public static Bitmap getPictureBitmap(Bundle extras) {
        return extras.getParcelable("android.picture", Bitmap.class);
    }

    public static Icon getLargeIcon(Bundle extras) {
        return extras.getParcelable("android.largeIcon", Icon.class);
    }

    public static LineBreakConfig.Builder newLineBreakConfigBuilder() {
        return new LineBreakConfig.Builder();
    }

    public static BoringLayout.Metrics isBoring(CharSequence text, TextPaint paint, TextDirectionHeuristic heuristic) {
        // True turns on fallback line spacing, and null metrics makes the platform allocate new
        // ones; the result is null when the text cannot be drawn as one plain line.
        return BoringLayout.isBoring(text, paint, heuristic, true, null);
    }

    public static BoringLayout newBoringLayout(CharSequence text, TextPaint paint, int outerWidth,
            Layout.Alignment alignment, float spacingMult, float spacingAdd, BoringLayout.Metrics metrics,
            boolean includePad, boolean useFallbackLineSpacing, TextUtils.TruncateAt ellipsize,
            int ellipsizedWidth) {
        // The constructor takes useFallbackLineSpacing last, after ellipsizedWidth, so the order
        // here differs from this method's parameters.
        return new BoringLayout(text, paint, outerWidth, alignment, spacingMult, spacingAdd, metrics, includePad,
                ellipsize, ellipsizedWidth, useFallbackLineSpacing);
    }

    public static AccessibilityManager.AccessibilityServicesStateChangeListener asServicesStateChangeListener(
            Object listener) {
        // Throws ClassCastException when listener does not implement the interface;
        // asOnBackInvokedCallback works the same way.
        return (AccessibilityManager.AccessibilityServicesStateChangeListener) listener;
    }

    public static EditorBoundsInfo.Builder newEditorBoundsInfoBuilder() {
        return new EditorBoundsInfo.Builder();
    }

    public static OnBackInvokedCallback asOnBackInvokedCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    public static MediaSession.Token getMediaSessionToken(Bundle extras) {
        return extras.getParcelable("android.mediaSession", MediaSession.Token.class);
    }

    public static Object getBitmapFromBundle(Bundle bundle, String key) {
        return bundle.getParcelable(key, Bitmap.class);
    }

    public static void readIconFromBundle(Bundle bundle, String key) {
        bundle.getParcelable(key, Icon.class);
    }

    public static void setLineBreakConfig(StaticLayout.Builder builder, LineBreakConfig config) {
        builder.setLineBreakConfig(config);
    }
}
