package app.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.PlatformFontVariationSettings_androidKt
import androidx.compose.ui.unit.Density
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationEventHandlerKt
import androidx.navigationevent.compose.NavigationEventState
import androidx.navigationevent.compose.RememberNavigationEventDispatcherOwnerKt
import com.soldeno.remote.tablet.services.media.youtube.YouTubeSearchParsers
import kotlinx.coroutines.future.FutureKt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.modules.SerializersModuleCollector
import org.json.JSONArray
import java.util.concurrent.CompletableFuture

// class 'SwitchFunction'
class SwitchFunction(
    val target: Any,
    val selector: Int,
) : (Any?) -> Any? {
    /**
     * Dispatch by selector: each branch casts target and p1 to its own types, so a mismatched pair
     * throws ClassCastException, and any selector outside 0..10 falls to the else branch.
     */
    override fun invoke(p1: Any?): Any? = when (selector) {
        // true when the camera offers no 1280x720 YUV output, or its characteristics can't be read
        0 -> { p1 as String
    with(target as CvbsCameraRouter) {
        // An unknown camera id or an access failure throws here, and runCatching turns it into
        // false, so after the negation the result is true.
        runCatching {
            val config = cameraManager.getCameraCharacteristics(p1).get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            )
            // A missing stream configuration map also counts as no 1280x720 YUV size.
            config?.getOutputSizes(ImageFormat.YUV_420_888)?.any {
                it.width == 1280 && it.height == 720
            } ?: false
        }.getOrDefault(false).not()
    }
        }
        1 -> with(target as SnapshotStateObserver) { SnapshotStateObserver.c(this, p1) }
        2 -> with(target as Density) { PlatformFontVariationSettings_androidKt.a(this, p1 as FontVariation.Setting) }
        3 -> with(target as NavigationEventState<*>) { NavigationEventHandlerKt.j(this, p1 as NavigationEventTransitionState) }
        4 -> with(target as NavigationEventDispatcher) { RememberNavigationEventDispatcherOwnerKt.a(this, p1 as DisposableEffectScope) }
        // p1 must be an Int index here, and in branches 7 and 9; anything else throws.
        5 -> { val index = p1 as Int
    with(target as JSONArray) {
        YouTubeSearchParsers.textAt(this, index)
    }
        }
        6 -> with(target as CompletableFuture<*>) { FutureKt.a(this, p1 as Throwable) }
        7 -> { val index = p1 as Int
    with(target as SerialDescriptorImpl) {
        SerialDescriptorImpl.b(this, index)
    }
        }
        8 -> with(target as ObjectSerializer<*>) { ObjectSerializer.a(this, p1 as ClassSerialDescriptorBuilder) }
        9 -> { val index = p1 as Int
    with(target as PluginGeneratedSerialDescriptor) {
        PluginGeneratedSerialDescriptor.a(this, index)
    }
        }
        10 -> with(target as TripleSerializer<*, *, *>) { TripleSerializer.a(this, p1 as ClassSerialDescriptorBuilder) }
        else -> with(target as KSerializer<*>) { SerializersModuleCollector.DefaultImpls.a(this, p1 as List<*>) }
    }
}
