package app.camera

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.changelist.Operations
import androidx.compose.runtime.saveable.serialization.SerializableSaverKt
import androidx.compose.runtime.snapshots.`SnapshotStateList$Companion$CREATOR$1`
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.TypefaceRequest
import androidx.compose.ui.text.font.TypefaceRequestCache
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditProcessor
import androidx.savedstate.serialization.SavedStateConfiguration
import com.soldeno.remote.tablet.services.library.A6AviToMp4
import com.soldeno.remote.tablet.services.location.CarLocationPayload
import com.soldeno.remote.tablet.services.location.LocationService
import com.soldeno.remote.tablet.services.telemetry.CarTpms
import dvr.UsbDvrCapture
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.`HandlerContext$scheduleResumeAfterDelay$$inlined$Runnable$1`
import kotlinx.coroutines.future.FutureKt
import kotlinx.serialization.KSerializer
import org.json.JSONObject
import app.obralin.ExtraCameraStreamer
import app.socket.RtspDecodeTask
import app.socket.SocketManager
import vector.path.PathShapes

/**
 * kind picks the body. first, second and p1 must match that branch's casts, or a
 * ClassCastException is thrown.
 */
class FunctionDispatch1(val first: Any?, val second: Any?, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            // True when the id's signature is not in the set. A missing signature is null, so it
            // also counts as absent unless the set holds null.
            val str = p1 as String
            (first as Set<*>).contains((second as CameraProbe).signatures.value[str]).not()
        }
        // The flag is written before countDown, so a thread returning from await sees the value.
        1 -> {
            (first as kotlin.jvm.internal.Ref.BooleanRef).element = p1 as Boolean
            (second as CountDownLatch).countDown()
        }
        2 -> {
            val camera = first as CameraStreamer
            val camRef = second as Ref.ObjectRef<UsbDvrCapture>
            val msg = p1 as String
            // Compared by identity under the camera lock, so a loss reported by an already
            // replaced capture is logged but not forwarded.
            val (isCurrent, suffix) = synchronized(camera) {
                (camera.capture === camRef.element).let { it to if (it) "" else " (camera cũ, bỏ qua)" }
            }
            PathShapes.logWarning("UVX camera lost: ", msg, suffix, "UvxLiveStreamer")
            if (isCurrent) camera.onCameraLost?.invoke(msg)
            Unit
        }
        // Stopping is handed to the executor instead of running on the callback's thread.
        3 -> {
            Log.w("SocketManager", " [/camera][CVBS] Stream lost (" + (p1 as String) + "), stopping")
            (first as SocketManager).executor.execute(
                RtspDecodeTask(
                    (second as CameraStreamer), 0
                )
            )
        }
        4 -> {
            val camera = first as String?
            val socketManager = second as SocketManager
            val loc = p1 as LocationService.LastLocation
            // A null camera makes !! throw. That is caught and logged like any build or emit
            // failure, so nothing is sent.
            try {
                val payload = JSONObject(
                    CarLocationPayload.build(
                        camera!!,
                        socketManager.deviceId,
                        socketManager.tabletId,
                        loc
                    )
                )
                // When no map socket exists, nothing is emitted.
                socketManager.mapSocket?.emit("current_location_response", payload)
                payload.toString()
            } catch (e: Exception) {
                Log.e("SocketManager", " [/map] Error sending current_location_response", e)
            }
            Unit
        }
        5 -> CarTpms.handleTpmsFrame(
            first as UsbDeviceConnection,
            second as UsbEndpoint,
            p1 as String
        )
        6 -> Recomposer.c(first as Recomposer, second as Throwable, p1 as Throwable)
        7 -> Recomposer.b(first as ControlledComposition, second as MutableScatterSet<*>, p1)
        8 -> Operations.a(first as Operations, second as String, p1)
        9 -> {
            `SnapshotStateList$Companion$CREATOR$1`.a(
                first as Parcel,
                second as ClassLoader,
                p1 as Int
            )
        }
        10 -> {
            @Suppress("UNCHECKED_CAST")
            val callback = p1 as (TypefaceRequest) -> Unit
            FontFamilyResolverImpl.a(
                first as FontFamilyResolverImpl,
                second as TypefaceRequest,
                callback
            )
        }
        11 -> {
            TypefaceRequestCache.a(
                first as TypefaceRequestCache,
                second as TypefaceRequest,
                p1 as TypefaceResult
            )
        }
        12 -> {
            EditProcessor.a(first as EditCommand, (second as EditProcessor), p1 as EditCommand)
        }
        13 -> A6AviToMp4.a(
            first as (Long) -> Unit,
            second as File,
            p1 as Long
        )
        14 -> {
            LocationService.e(
                first as AtomicBoolean,
                second as (LocationService.LastLocation) -> Unit,
                p1 as LocationService.LastLocation
            )
        }
        15 -> {
            @Suppress("UNCHECKED_CAST")
            SerializableSaverKt.a(first as KSerializer<Any>, second as SavedStateConfiguration, p1 as Bundle)
        }
        16 -> {
            HandlerContext.b(
                first as HandlerContext,
                second as `HandlerContext$scheduleResumeAfterDelay$$inlined$Runnable$1`,
                p1 as Throwable
            )
        }
        17 -> {
            FutureKt.b(first as CompletableFuture<*>, second as Deferred<*>, p1 as Throwable)
        }
        else -> {
            val socketManager = first as ExtraCameraStreamer
            val capture = second as UsbDvrCapture
            val reason = p1 as String
            // Only the capture that is still the standby one, compared by identity under the
            // streamer lock, may report status. Events from a replaced capture are dropped.
            val currentStandby = synchronized(socketManager) {
                socketManager.standbyCamera === capture
            }
            if (currentStandby) socketManager.notifyStatus(reason)
            Unit
        }
    }
}
