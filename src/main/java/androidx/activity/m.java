package androidx.activity;

import android.graphics.RenderNode;
import android.view.Window;

public abstract class m {
    public static RenderNode f() {
        return new RenderNode("AndroidEdgeEffectOverscrollEffect");
    }

    public static void j(RenderNode renderNode, int width, int height) {
        // Places the node at the origin with the given size, e.g. 200 by 100 gives bounds
        // (0,0)-(200,100).
        renderNode.setPosition(0, 0, width, height);
    }

    public static void l(Window window) {
        // Turns off the contrast the system would enforce behind the status bar.
        window.setStatusBarContrastEnforced(false);
    }
}
