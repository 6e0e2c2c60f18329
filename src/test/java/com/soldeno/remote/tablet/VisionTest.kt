/*
 * Exercises sharing the A8 camera between the app and a vision client. Before each test, start
 * clears state, releases any A8 hold, writes a temporary card folder with a recording and a raw
 * live stream and points uvc.sd at it, stores a pairing, starts CameraForegroundService, waits for
 * the hub to register its runtime receiver and opens the camera. Tests drive the app through
 * runtime broadcasts, VisionApp client messages, A8 claims and /camera events from the Backend,
 * and read back the UvcCamera instance, the hub's sessions and what the Backend recorded. One test
 * feeds a FrameDispatcher directly to check the replay a late client receives, and the UCAM test
 * also checks UcamArbiterPolicy's idle rule.
 */
package com.soldeno.remote.tablet

import android.app.Notification
import android.content.Intent
import android.net.LocalSocket
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import app.camera2.CameraSettingsService
import app.camera2.CameraStreamer
import app.socket.SocketManager
import app.talrero.FrameDispatcher
import app.talrero.ShareClient
import app.talrero.StreamFrame
import app.talrero.TalreRoController
import app.vision.VisionCoordinator
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.soldeno.remote.tablet.services.ucam.UcamArbiterPolicy
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.Backend
import standin.VisionApp

/** Sharing the A8 with the vision app, its claims, and UCAM's presence; run from the app's own start. */
@RunWith(RobolectricTestRunner::class)
class VisionTest {
    private lateinit var backend: Backend
    private lateinit var sd: File
    /**
     * Read through the static getter each time, so it follows the instance the app currently
     * holds.
     */
    private val cam get() = UvcCamera.f()
    private val hub get() = TalreRoController.getInstance(app)
    private val sm get() = SocketManager.getInstance(app)

    @Before
    fun start() {
        TestSupport.reset()
        // Any A8 hold left from an earlier test is released before anything starts.
        SoldenoVisionArbiter.onRelease(SoldenoVisionArbiter.A8)
        backend = Backend()
        System.setProperty("soldeno.server", backend.url)
        sd = Files.createTempDirectory("uvc").toFile()
        File(sd, "norm").mkdirs()
        // 3000 bytes of a repeating pattern, compared byte for byte when the client reads the
        // file.
        File(sd, "norm/A.mp4").writeBytes(ByteArray(3000) { it.toByte() })
        // Thirty units of six bytes: the 00 00 00 01 start code, then 0x65 for the first unit and
        // 0x41 for the other 29, then the unit's index.
        File(sd, "live.h264").writeBytes((0 until 30).flatMap { listOf<Byte>(0, 0, 0, 1, if (it == 0) 0x65 else 0x41, it.toByte()) }.toByteArray())
        System.setProperty("uvc.sd", sd.path)
        paired()
        backend.paired += "phone-1"
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        // The hub counts as started once a receiver for ACTION_RUNTIME is registered.
        waitFor(what = "hub started") { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(TalreRoController.ACTION_RUNTIME) } }
        cam.i(app) // the USB grant's open
    }

    @After
    fun stop() {
        // Closed while hub can still reach the controller, before reset forgets its instance.
        hub.socket?.close()
        TestSupport.reset()
        backend.close()
        System.clearProperty("soldeno.server")
        System.clearProperty("uvc.sd")
    }

    /**
     * Sends the hub's runtime broadcast with [action] as its extra.
     */
    private fun runtime(action: String) =
        app.sendBroadcast(Intent(TalreRoController.ACTION_RUNTIME).putExtra("action", action))

    @Test
    fun visionClientGetsStatusFramesFilesAndPlayback() {
        runtime("start")
        waitFor(what = "previewing") { cam.d }
        VisionApp().use { vision ->
            vision.hello()
            waitFor(what = "status") { vision.of(101).isNotEmpty() }
            // Message type 101 is the status; bit 0 of its first int is set.
            assertEquals(1, vision.of(101).last().buffer.int and 1) // USB open
            vision.flags(1)
            waitFor(8_000, "live frames, buffered GOP first") { vision.of(102).size >= 3 }
            val first = vision.of(102)[0].buffer
            assertEquals(1, first.int and 1)
            first.long
            // After an int and a long (12 bytes), byte 16 lies past the four start-code bytes: the
            // 0x65 of the first, key unit.
            assertEquals(0x65, first.apply { position(16) }.get().toInt())

            vision.readFile(7, -1, "A.mp4")
            waitFor(what = "file reply") { vision.of(103).isNotEmpty() }
            vision.of(103)[0].buffer.let {
                // The reply starts with request id 7 and twice 3000, then the file's bytes.
                assertEquals(7, it.int); assertEquals(3000, it.int); assertEquals(3000, it.int)
                assertEquals(File(sd, "norm/A.mp4").readBytes().toList(), ByteArray(3000).also { b -> it.get(b) }.toList())
            }

            VisionApp().use { other ->
                vision.playback(8, true)
                waitFor(what = "playback granted") { vision.of(104).isNotEmpty() }
                // The reply echoes request id 8, followed by 0.
                assertEquals(listOf(8, 0), vision.of(104)[0].buffer.let { listOf(it.int, it.int) })
                assertTrue(cam.playbackMode)
                other.control(9, 66, 9, 0, 0, ByteArray(64)) // pause: the owner's only
                waitFor(what = "refused") { other.of(103).isNotEmpty() }
                // The first int, request id 9, is skipped; the second is -1.
                assertEquals(-1, other.of(103)[0].buffer.apply { int }.int)
                other.flags(1)
                // Both clients asked for live frames, so two sessions carry flags 1.
                waitFor(what = "two sessions") { hub.sessions.count { it.flags == 1 } == 2 }
            }
            // Closing the second client leaves one session, and the first client's flags stay at
            // 1.
            waitFor(what = "closed client's flags cleared") { hub.sessions.size == 1 && hub.sessions[0].flags == 1 }
        }
        // the playback's end reopens the A8, then the idle step closes it
        waitFor(what = "A8 closed when idle") { !cam.c && !VisionCoordinator.getInstance(app).isBusy() }
    }

    @Test
    fun aClientJoiningOnALargeGopGetsNoFrameBeforeAKeyFrame() {
        // 140 units of 48 KiB buffered (6.6 MiB, over one client's 6 MiB), then a client asks for live frames
        fun unit(key: Boolean) = ByteArray(48 shl 10).also { it[3] = 1; it[4] = if (key) 0x65 else 0x41 }
        val tap = FrameDispatcher(hub, 1)
        // One key unit then 138 others: 139 units are buffered before the client joins.
        tap.onFrame(unit(true))
        repeat(138) { tap.onFrame(unit(false)) }
        val client = ShareClient(hub, LocalSocket()).also { it.flags = 1; hub.sessions += it }
        // The 140th unit makes the buffered replay larger than one client's queue allows.
        tap.onFrame(unit(false)) // its replay overflows the queue
        tap.onFrame(unit(true))
        val queued = client.queue.filterIsInstance<StreamFrame>()
        // Bit 0 of a StreamFrame's kind marks a key frame.
        assertEquals(1, queued.first().kind and 1) // the first frame it gets is a key frame
        client.close()
    }

    @Test
    fun claimAndReleaseOfTheA8() {
        var granted: Boolean? = null
        VisionApp.claim(app, "a8") { granted = it }
        waitFor(what = "claim answered") { granted != null }
        // A claim for "a8" with the phone idle is granted, and the arbiter then holds the A8.
        assertTrue(granted!!)
        assertTrue(SoldenoVisionArbiter.visionHoldsA8())
        assertFalse(cam.c)
        VisionApp.release(app, "a8")
        waitFor(what = "released") { !SoldenoVisionArbiter.visionHoldsA8() }

        granted = null
        VisionApp.claim(app, "tape") { granted = it }
        // A claim for any name other than "a8" is denied.
        waitFor(what = "unknown denied") { granted == false }

        cam.i(app)
        // Both fields are set by hand to look like a live phone session just started.
        sm.cameraOpenActive = true // the phone watches live
        sm.cameraStartedAt = System.currentTimeMillis()
        granted = null
        VisionApp.claim(app, "a8") { granted = it }
        waitFor(what = "denied while the phone watches") { granted == false }
        assertTrue(cam.c)
    }

    /**
     * A bare notification from the UCAM package; only the package matters to the listener.
     */
    private fun ucam(): StatusBarNotification = StatusBarNotification("com.fvu.camera", "com.fvu.camera", 1, null,
        Process.myUid(), 0, 0, Notification(), UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis())

    @Test
    fun ucamNotificationYieldsOrIsPreemptedForThePhone() {
        val listener = Robolectric.buildService(MediaNotificationListenerService::class.java).create().get()
        // Connected before the first post.
        listener.onListenerConnected()
        listener.onNotificationPosted(ucam())
        waitFor(what = "USB yielded to UCAM") { !cam.c }
        assertTrue(CameraSettingsService.getInstance(app).let { !it.isStreamingOrStarting() })
        listener.onNotificationRemoved(ucam())

        // The app's own listener is now listed in the secure setting.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/x")
        waitFor(what = "/camera auth") { sm.cameraAuthed }
        // The phone asks for a JPEG live stream from the A8.
        backend.emit("/camera", "camera_open", mapOf("action" to "start", "deviceId" to "phone-1", "streamMode" to "jpeg", "cameraSource" to "a8"))
        waitFor(what = "the phone watches") { CameraStreamer.getInstance(app).streaming }
        Thread.sleep(2_100) // past the yield debounce
        listener.onNotificationPosted(ucam())
        waitFor(what = "UCAM asked to exit") {
            // The exit broadcast is limited to the UCAM package.
            shadowOf(app).broadcastIntents.any { it.action == UcamArbiterPolicy.UCAM_EXIT_ACTION && it.`package` == "com.fvu.camera" }
        }
        assertFalse(CameraStreamer.getInstance(app).streaming)
        listener.onNotificationRemoved(ucam())
        waitFor(what = "phone's view restored") { ShadowLog.getLogs().any { it.msg.contains("USB error: ucam_preempted_for_phone") } }
        // Up to 15 s for the camera to reopen and the JPEG stream to restart.
        waitFor(15_000, "A8 reopened, the JPEG stream restarted") { cam.c && cam.d && CameraStreamer.getInstance(app).streaming && UvcCamera.z != null }
        val sent = backend.events("/camera", "camera_frame").size
        // At least two more camera_frame events than before the reopen.
        waitFor(what = "camera_frame flowing again") { backend.events("/camera", "camera_frame").size >= sent + 2 }

        // idle UCAM: only a confirmed background for 10 s, with no phone watching, asks it to exit
        assertTrue(UcamArbiterPolicy.shouldExitIdleUcam(true, false, false, 0L, 10_000L))
        // Each false case below changes one argument of the true case: the fourth 0 to 1, the
        // second false to true, the third false to null.
        assertFalse(UcamArbiterPolicy.shouldExitIdleUcam(true, false, false, 1L, 10_000L))
        assertFalse(UcamArbiterPolicy.shouldExitIdleUcam(true, true, false, 0L, 10_000L))
        assertFalse(UcamArbiterPolicy.shouldExitIdleUcam(true, false, null, 0L, 10_000L))
    }

    @Test
    fun runtimeBroadcastReachesTheDashcam() {
        runtime("start")
        waitFor(what = "start") { cam.d }
        runtime("pause")
        // Pause and resume show in mainRunning without a camera reopen.
        waitFor(what = "pause") { !cam.mainRunning }
        runtime("resume")
        waitFor(what = "resume") { cam.mainRunning }
        runtime("stop")
        waitFor(what = "stop") { !cam.d }
    }
}
