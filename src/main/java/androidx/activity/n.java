package androidx.activity;

import android.os.HandlerThread;

import androidx.activity.result.ActivityResultRegistry;
import androidx.compose.runtime.tooling.CompositionErrorContextKt;
import androidx.compose.runtime.tooling.InspectionTablesKt;
import androidx.compose.ui.text.SpanStyleKt;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.compose.LocalLifecycleOwnerKt;
import androidx.savedstate.compose.LocalSavedStateRegistryOwnerKt;
import androidx.savedstate.internal.SavedStateRegistryImpl;

import com.zallalor.coredvr.AbstractDvr;
import com.soldeno.remote.tablet.services.library.A6AviToMp4;
import com.soldeno.remote.tablet.services.library.LibraryCameraGate;
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor;
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.debug.internal.DebugProbesImpl;
import kotlinx.serialization.json.JsonElementSerializer;

/**
 * One Function0 serves many lazy initializers. classId picks the value, so renumbering cases
 * changes what each caller receives.
 */
public final class n implements Function0 {
    public final int a;

    public n(int classId) {
        this.a = classId;
    }

    @Override
    public final Object invoke() {
        switch (this.a) {
            case 0:
                return ImmLeaksCleaner.a();
            case 1:
                return ActivityResultRegistry.a();
            case 2:
                return CompositionErrorContextKt.a();
            case 3:
                return InspectionTablesKt.a();
            case 4:
                return SpanStyleKt.a();
            case 5:
                return ViewModelLazy.a();
            case 6:
                return LocalLifecycleOwnerKt.a();
            case 7:
                return SavedStateRegistryImpl.b();
            case 8:
                return A6AviToMp4.lazyInit();
            case 9:
                return LibraryCameraGate.lazyInit();
            case 10:
                return UcamPresenceMonitor.lazyInit();
            case 11:
                return WebRTCCameraService.lazyInit();
            case 12:
                return DebugProbesImpl.a();
            case 13:
                return JsonElementSerializer.b();
            case 14:
                return JsonElementSerializer.c();
            case 15:
                return JsonElementSerializer.d();
            case 16:
                return JsonElementSerializer.e();
            case 17:
                return JsonElementSerializer.f();
            case 18:
                return LocalSavedStateRegistryOwnerKt.a();
            case 19:
                // Case 19 always yields FALSE and creates nothing.
                return Boolean.FALSE;
            case 20:
                // Each call creates and starts a new thread. It keeps running until the caller
                // quits it.
                HandlerThread a6SurfaceThread = new HandlerThread("a6-surface");
                a6SurfaceThread.start();
                return a6SurfaceThread;
            default:
                // Any id not listed, including negatives, builds a new AbstractDvr on every call.
                return new AbstractDvr();
        }
    }
}
