/*
 * Static one-line setters for platform layout options: how a window lays out around a display
 * cutout, and whether a StaticLayout builder takes line spacing from fallback fonts.
 */
package app.camera;

import android.text.StaticLayout;
import android.view.WindowManager;

public abstract class WindowLayoutFlags {
    public static void setCutoutModeAlways(WindowManager.LayoutParams lp) {
        // ALWAYS lets content reach into the cutout on every edge, while SHORT_EDGES below allows
        // only the short edges.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    public static void setUseLineSpacingFromFallbacks(StaticLayout.Builder builder, boolean useFallbacks) {
        builder.setUseLineSpacingFromFallbacks(useFallbacks);
    }

    public static void setCutoutModeShortEdges(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
