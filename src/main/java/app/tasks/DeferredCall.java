package app.tasks;

import app.talrero.TalreRoController;

import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.collection.MutableScatterSet;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.ControlledComposition;
import androidx.compose.runtime.MovableContentStateReference;
import androidx.compose.runtime.Recomposer;
import androidx.compose.runtime.tooling.CompositionErrorContextImpl;

import com.soldeno.remote.tablet.services.telemetry.TpmsService$connection$1;
import com.soldeno.remote.tablet.ui.components.CarKeyboardKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.serialization.SealedClassSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.EnumSerializer;
import kotlinx.serialization.internal.ObjectSerializer;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonNamingStrategy;
import kotlinx.serialization.json.internal.JsonNamesMapKt;

/**
 * The kind chooses both the function and how target and argument are cast. A mismatched pair fails
 * with ClassCastException only when invoked.
 */
public final class DeferredCall implements Function0 {
    public final Object argument;
    public final int kind;
    public final Object target;

    public DeferredCall(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return TpmsService$connection$1.registerAndQuery((TpmsService$connection$1) this.target, (IBinder) this.argument);
            case 1:
                TalreRoController talreRoController = (TalreRoController) this.target;
                String str = (String) this.argument;
                // The finally block runs whether or not opening succeeds. So openPending is always
                // cleared and lastOpenTime always stamped, and a failed open cannot leave the
                // controller stuck pending.
                try {
                    talreRoController.openForVision(str);
                } catch (Exception e) {
                    Log.e("A8TalreRo", "Open for Vision failed (" + str + ")", e);
                } finally {
                    talreRoController.openPending = false;
                    talreRoController.lastOpenTime = SystemClock.elapsedRealtime();
                    // Sessions are notified last, after the pending flag and the timestamp have
                    // been updated.
                    talreRoController.notifySessions();
                }
                // Returns Unit even when openForVision threw; that exception is only logged.
                return Unit.INSTANCE;
            case 2:
                return ComposerImpl.a((ComposerImpl) this.target, (MovableContentStateReference) this.argument);
            case 3:
                return Recomposer.d((MutableScatterSet) this.target, (ControlledComposition) this.argument);
            case 4:
                return CompositionErrorContextImpl.a((CompositionErrorContextImpl) this.target, this.argument);
            case 5:
                return CarKeyboardKt.sendKey((Function1) this.target, (String) this.argument);
            case 6:
                // Here target is the String and argument the serializer, the reverse of the order
                // used by kind 7.
                return SealedClassSerializer.c((String) this.target, (SealedClassSerializer) this.argument);
            case 7:
                return EnumSerializer.a((EnumSerializer) this.target, (String) this.argument);
            case 8:
                // As with kind 6, the String comes first and the serializer second.
                return ObjectSerializer.b((String) this.target, (ObjectSerializer) this.argument);
            case 9:
                return JsonNamesMapKt.a((SerialDescriptor) this.target, (Json) this.argument);
            // Every kind above 9 or below 0 lands here.
            default:
                return JsonNamesMapKt.b((SerialDescriptor) this.target, (JsonNamingStrategy) this.argument);
        }
    }
}
