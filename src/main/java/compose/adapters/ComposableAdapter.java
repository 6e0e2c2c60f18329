package compose.adapters;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.EffectsKt;

import com.soldeno.remote.tablet.ui.theme.ThemeKt;

import kotlin.jvm.functions.Function2;

/**
 * classId 0 runs the theme content and every other value runs the EffectsKt branch. obj must be a
 * Composer and obj2 a non-null Integer, or the casts throw.
 */
public final class ComposableAdapter implements Function2 {
    public final int classId;
    public final Function2 content;
    public final int changed;

    public ComposableAdapter(int changed, int classId, Function2 content) {
        this.classId = classId;
        this.content = content;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                return ThemeKt.themeContent(this.content, this.changed, (Composer) obj, ((Integer) obj2).intValue());
            default:
                return EffectsKt.a(this.content, this.changed, (Composer) obj, ((Integer) obj2).intValue());
        }
    }
}
