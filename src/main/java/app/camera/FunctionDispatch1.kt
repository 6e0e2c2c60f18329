/*
 * Runs one of several one-argument callbacks, picked by kind, over two captured values, casting
 * each one to the type that kind needs. The kinds cover a signature filter, a latch handoff,
 * camera-loss handling for two streamers, stream-loss recovery, and a location reply sent over the
 * map socket.
 */
package app.camera

import android.util.Log
import com.soldeno.remote.tablet.services.location.CarLocationPayload
import com.soldeno.remote.tablet.services.location.LocationService
import dvr.UsbDvrCapture
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.obralin.ExtraCameraStreamer
import app.socket.RtspDecodeTask
import app.socket.SocketManager
import vector.path.PathShapes

class FunctionDispatch1(val first: Any?, val second: Any?, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            // Returns true when the router's signature for the string is not in the set. A missing
            // signature means contains(null) is checked.
            val str = p1 as String
            (first as Set<*>).contains((second as CvbsCameraRouter).signatures.value[str]).not()
        }
        // The flag is written before countDown, so a thread returning from await reads the new
        // value.
        1 -> {
            (first as kotlin.jvm.internal.Ref.BooleanRef).element = p1 as Boolean
            (second as CountDownLatch).countDown()
        }
        2 -> {
            val streamer = first as CameraStreamer
            val camRef = second as Ref.ObjectRef<Camera2Source>
            val msg = p1 as String
            // Identity is checked under the streamer's lock. A loss from a replaced camera is
            // still logged, with a suffix, but is not forwarded.
            val (isCurrent, suffix) = synchronized(streamer) {
                (streamer.camera === camRef.element).let { it to if (it) "" else " (camera cũ, bỏ qua)" }
            }
            PathShapes.logWarning("UVX camera lost: ", msg, suffix, "UvxLiveStreamer")
            if (isCurrent) streamer.unavailableCallback?.invoke(msg)
            Unit
        }
        3 -> {
            // Logs, then queues an RtspDecodeTask on the manager's executor rather than running it
            // here.
            Log.w("SocketManager", " [/camera][CVBS] Stream lost (" + (p1 as String) + "), stopping")
            (first as SocketManager).executor.execute(
                RtspDecodeTask(
                    (second as CameraStreamer), 0
                )
            )
        }
        4 -> {
            val requestedDeviceId = first as String?
            val socketManager = second as SocketManager
            val loc = p1 as LocationService.LastLocation
            // A null requestedDeviceId makes !! throw. That is caught and logged like any build or emit
            // failure, so nothing is sent.
            try {
                val payload = JSONObject(
                    CarLocationPayload.build(
                        requestedDeviceId!!,
                        socketManager.deviceId,
                        socketManager.tabletId,
                        loc
                    )
                )
                socketManager.mapSocket?.emit("current_location_response", payload)
                payload.toString()
            } catch (e: Exception) {
                Log.e("SocketManager", " [/map] Error sending current_location_response", e)
            }
            Unit
        }
        else -> {
            val streamer = first as ExtraCameraStreamer
            val capture = second as UsbDvrCapture
            val reason = p1 as String
            // Status is reported only while this capture is still the standby camera, and a stale
            // capture's reason is dropped.
            val currentStandby = synchronized(streamer) {
                streamer.standbyCamera === capture
            }
            if (currentStandby) streamer.notifyStatus(reason)
            Unit
        }
    }
}
