/*
 * Arbitrates camera sources between this app and the external viewer package, using broadcasts and
 * per-resource hold flags. onClaim runs when the viewer asks for a source. It records the hold,
 * stops the matching local output under the streamer's lock and switches its owner or mode to
 * VISION. It refuses A6 while the library service is active and A8 while a phone is viewing.
 * preemptForPhone works the other way: it broadcasts PREEMPT, then blocks on a latch that
 * onRelease counts down, for up to 3 seconds. The hold flags and the latch are shared between the
 * claim thread, the release path and preempting callers.
 */
package com.soldeno.remote.tablet.services.vision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.camera.DeviceHelper
import app.camera.IntCallbackRunnable
import app.camera.OutputOwner
import app.camera.CameraStreamer
import app.obralin.DeferredCall
import app.obralin.ExtraCameraStreamer
import app.obralin.ExtraSourceMode
import app.socket.SocketManager
import com.soldeno.remote.tablet.services.library.A6LibraryService
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Phối hợp nguồn camera giữa app này và app camera ngoài ([VISION_PACKAGE]) qua broadcast.
 *
 * **Resource claim** ([onClaim]) — app ngoài xin nguồn; app này nhường nguồn đang chạy.
 *
 * **Preempt** ([preemptA6] / [preemptForPhone]) — lấy lại nguồn app ngoài đang giữ,
 * chờ tối đa [PREEMPT_WAIT_MS] để app ngoài nhả.
 */
object SoldenoVisionArbiter {

    const val VISION_PACKAGE = "com.soldeno.vision"
    /**
     * Each broadcast from requestA6Snapshot and preemptForPhone goes to every package in this
     * list, targeted with setPackage so only that package receives it.
     */
    val VISION_PACKAGES = listOf(VISION_PACKAGE)

    const val ACTION_PREEMPT = "com.soldeno.remote.action.PREEMPT_CAMERA"
    const val ACTION_A6_SNAPSHOT = "com.soldeno.remote.action.A6_SNAPSHOT"
    const val ACTION_CLAIM = "com.soldeno.vision.action.CLAIM_CAMERA"
    const val ACTION_RELEASE = "com.soldeno.vision.action.RELEASE_CAMERA"

    const val EXTRA_RESOURCE = "resource"
    /**
     * SoldenoVisionReceiver.claim sets these as the broadcast result code: granted maps to
     * Activity.RESULT_OK and denied to RESULT_FIRST_USER.
     */
    const val RESULT_GRANTED = Activity.RESULT_OK
    const val RESULT_DENIED = Activity.RESULT_FIRST_USER

    private const val TAG = "SoldenoVisionArbiter"

    const val A6 = "a6"
    const val A8 = "a8"
    const val CVBS = "cvbs"
    const val USB = "usb"
    const val CAM360 = "cam360"

    private const val PREEMPT_WAIT_MS = 3000L

    /**
     * The hold flags record which resources the external app currently owns. A8 and CVBS use
     * volatile booleans, and every other resource name lives in the synchronized set; setHolds and
     * visionHolds dispatch on the same split.
     */
    @Volatile private var holdsA8 = false
    @Volatile private var holdsCvbs = false
    private val holdsExtra: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Non-null only during a preemptForPhone wait. onRelease counts down whatever latch is
     * present, whichever resource was released.
     */
    @Volatile private var releaseLatch: CountDownLatch? = null

    /**
     * Runs on the receiver's worker thread and returns whether the claim is granted. CVBS, A6, USB
     * and CAM360 are granted even when nothing local is running; in that case only the hold flag
     * changes.
     */
    fun onClaim(context: Context, resource: String): Boolean {
        if (resource == CVBS) {
            // The CVBS hold is recorded before the streamer lock is taken, so visionHolds already
            // reports it while the handoff is still in progress.
            holdsCvbs = true
            val streamer = CameraStreamer.getInstance(context)
            synchronized(streamer) {
                // Đang phát cho app này → dừng đầu ra hiện tại, chuyển sang chế độ Vision.
                if (streamer.running && streamer.owner != OutputOwner.VISION) {
                    val sink = streamer.camera
                    if (sink != null) {
                        sink.stop()
                        // The channel is closed only when a camera existed; the owner moves to
                        // VISION either way.
                        streamer.syuChannel.closeChannel()
                    }
                    streamer.camera = null
                    streamer.owner = OutputOwner.VISION
                    val generation = streamer.generation
                    streamer.executor.execute(IntCallbackRunnable(streamer, generation, 0))
                }
            }
            return true
        }
        // A6 is refused while the library service reports active. This check runs before the hold
        // is added, so a refused claim leaves holdsExtra unchanged.
        if (resource == A6 && A6LibraryService.getInstance(context).active) {
            return false   // A6 Library đang dùng A6 → từ chối.
        }
        if (resource == A6) ExtraCameraStreamer.log("Vision xin A6")
        return when (resource) {
            A6, USB, CAM360 -> {
                // The hold is added for A6, USB and CAM360 whether or not the local stream is then
                // stopped.
                holdsExtra += resource
                val streamer = ExtraCameraStreamer.getInstance(context)
                synchronized(streamer) {
                    // Chỉ nhường khi đang phát đúng nguồn được xin ở chế độ CAMERA.
                    val source = streamer.source
                    // Example: a USB claim while the extra streamer runs a source whose sourceName
                    // is A6 does not match. The A6 stream keeps running and only the USB hold is
                    // recorded.
                    if (source != null && streamer.running && streamer.sourceMode == ExtraSourceMode.CAMERA &&
                        DeviceHelper.sourceName(source) == resource
                    ) {
                        streamer.cameraSource?.stop()
                        streamer.cameraSource = null
                        streamer.standbyCamera?.stopCapture()
                        streamer.standbyCamera = null
                        // Both the active camera source and the standby capture are stopped and
                        // cleared before the mode becomes VISION.
                        streamer.sourceMode = ExtraSourceMode.VISION
                        val generation = streamer.generation
                        streamer.executor.execute(DeferredCall(streamer, generation, 1))
                    }
                }
                true
            }
            A8 -> {
                // An exception while querying SocketManager counts as no phone viewing, so the
                // claim goes on to release the USB camera.
                val phoneViewing = runCatching { SocketManager.getInstance(context).isPhoneViewingAny() }
                // While a phone is viewing, A8 is denied and holdsA8 is left as it was. Otherwise
                // the blocking USB release runs first, and holdsA8 is set only after it returns.
                if (phoneViewing.getOrElse { false }) false else {
                    UcamPresenceMonitor.getInstance(context).releaseUsbForExternalAppBlocking("soldeno_vision")
                    holdsA8 = true; true
                }
            }
            else -> false
        }
    }

    /**
     * Called inline from the receiver. It clears the hold for the named resource and wakes any
     * preemptForPhone waiter.
     */
    fun onRelease(resource: String) {
        setHolds(resource, false)
        releaseLatch?.countDown()
    }

    fun requestA6Snapshot(context: Context) {
        for (pkg in VISION_PACKAGES) {
            context.sendBroadcast(Intent(ACTION_A6_SNAPSHOT).setPackage(pkg).addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
        }
    }

    fun visionHoldsA8(): Boolean = holdsA8

    /** Chỉ chạy khi [DeviceHelper.isVisionSocketAvailable]; đánh dấu app ngoài giữ A6 rồi preempt. */
    fun preemptA6(context: Context) {
        // The A6 hold is forced true first, so the visionHolds check in preemptForPhone passes
        // even when no A6 claim was recorded.
        if (!app.camera.DeviceHelper.isVisionSocketAvailable()) return
        setHolds(A6, true)
        preemptForPhone(context, A6)
    }

    /**
     * Returns at once when the external app holds nothing for this resource. Otherwise it blocks
     * the calling thread until a release arrives or 3000 ms pass.
     */
    fun preemptForPhone(context: Context, resource: String) {
        if (!visionHolds(resource)) return

        // The latch is published before broadcasting, so a release that arrives right after the
        // broadcast still finds it.
        val latch = CountDownLatch(1).also { releaseLatch = it }
        try {
            for (pkg in VISION_PACKAGES) {
                context.sendBroadcast(
                    Intent(ACTION_PREEMPT).setPackage(pkg).putExtra(EXTRA_RESOURCE, resource)
                        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
                )
            }
            val released = latch.await(PREEMPT_WAIT_MS, TimeUnit.MILLISECONDS)
            if (!released) Log.w(TAG, "Viewer app did not release $resource in time — taking over")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            // Every exit path, whether release, timeout or interrupt, clears the latch and drops
            // this resource's hold, so this app takes the resource back either way.
            releaseLatch = null; setHolds(resource, false)
        }
    }

    fun visionHolds(resource: String): Boolean = when (resource) {
        A8 -> holdsA8
        CVBS -> holdsCvbs
        else -> holdsExtra.contains(resource)
    }

    private fun setHolds(resource: String, value: Boolean) {
        when (resource) {
            A8 -> { holdsA8 = value }
            CVBS -> { holdsCvbs = value }
            else -> if (value) holdsExtra += resource else holdsExtra -= resource
        }
    }
}
