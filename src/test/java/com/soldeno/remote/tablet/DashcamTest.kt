/*
 * Drives the tablet app under Robolectric against a local Backend and a dashcam whose card is a
 * temp directory named by the uvc.sd property, checking settings commands, live JPEG streaming
 * with its delayed release, and the media library. Each test resets shared singletons and builds a
 * fresh Backend and card in start, then starts CameraForegroundService and waits until the
 * control, camera and media sockets are authed. Phone actions are Backend.emit calls on a socket
 * namespace. Results are read back from Backend.events, camera properties, card files or log
 * lines. Synthetic H.264 units carry a fill byte whose mean brightness lets a received JPEG be
 * matched to the unit it came from.
 */
package com.soldeno.remote.tablet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.test.core.app.ActivityScenario
import app.camera2.CameraStreamer
import app.camera2.PlaybackCamera
import app.socket.SocketManager
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import standin.Backend
import standin.MediaUpload

/** The A8 dashcam from the phone: settings, live JPEG view, library; backend and dashcam stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashcamTest {
    private lateinit var backend: Backend
    private lateinit var upload: MediaUpload
    private lateinit var sd: File
    /**
     * A getter, so every use looks the instance up again instead of holding one from before
     * TestSupport.reset.
     */
    private val sm get() = SocketManager.getInstance(app)
    private val cam get() = UvcCamera.f()

    /** [n] H.264 units (SPS, PPS, IDR, then P slices), unit i filled with the byte [level] (i). */
    private fun units(n: Int, level: (Int) -> Int) = (0 until n).map { i ->
        byteArrayOf(0, 0, 0, 1, (if (i == 0) 0x67 else if (i == 1) 0x68 else if (i == 2) 0x65 else 0x41).toByte()) +
            ByteArray(59) { level(i).toByte() }
    }
    /**
     * Thirty units with fill bytes 50, 55, … 195. By luma the first is 47 and the last is (195 ×
     * 59 + 66) / 64 = 180, so consecutive frames differ.
     */
    private val live = units(30) { 50 + 5 * it }
    /**
     * Three hundred units whose fill cycles through 210…229. The lowest luma is (210 × 59 + 66) /
     * 64 = 194, well over the tolerance of 2 above live's 180, so a playback frame can never pass
     * as a live one.
     */
    private val clip = units(300) { 210 + it % 20 }

    /** The luma the decoder stand-in draws for a unit: the mean of its bytes. */
    private fun luma(unit: ByteArray) = unit.sumOf { it.toInt() and 0xff } / unit.size

    /** The luma of a base64 JPEG frame's centre (BT.601 grey, as the app's YUV-to-JPEG conversion makes it). */
    private fun frameLuma(frame: Map<*, *>): Int {
        val jpeg = Base64.getDecoder().decode(frame["frame"] as String)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Every JPEG sent must be 1280 × 720, and its centre pixel at (640, 360) is then sampled.
        assertEquals(1280 to 720, bmp.width to bmp.height)
        // Maps the red channel 0…255 onto the 16…235 luma range so it compares with luma(). For
        // example, red 128 gives 16 + 28,032 / 255 = 16 + 109 = 125.
        return 16 + android.graphics.Color.red(bmp.getPixel(640, 360)) * 219 / 255
    }

    /** Whether [frame] shows one of [units] (within the JPEG's rounding). */
    private fun shows(frame: Map<*, *>, units: List<ByteArray>) = frameLuma(frame).let { y -> units.any { Math.abs(luma(it) - y) <= 2 } }

    /**
     * Writes a blank 1280 × 720 JPEG at quality 80, giving the photo folder files that decode.
     */
    private fun jpeg(file: File) = file.outputStream().use {
        Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }

    @Before
    fun start() {
        TestSupport.reset()
        backend = Backend()
        upload = MediaUpload(backend)
        // The server URL is published before the foreground service is started and reads it.
        System.setProperty("soldeno.server", backend.url)
        sd = Files.createTempDirectory("uvc").toFile()
        File(sd, "norm").mkdirs(); File(sd, "photo").mkdirs()
        // A.mp4 is the 300 clip units back to back (19,200 bytes) and live.h264 the 30 live units
        // (1,920 bytes); reduce needs a non-empty list, which both are.
        File(sd, "norm/A.mp4").writeBytes(clip.reduce(ByteArray::plus))
        File(sd, "live.h264").writeBytes(live.reduce(ByteArray::plus))
        // Three photos, P1 to P3, which the library test expects as exactly three library_image
        // events.
        for (i in 1..3) jpeg(File(sd, "photo/P$i.jpg"))
        System.setProperty("uvc.sd", sd.path)
        paired()
        // phone-1 is the deviceId carried by the camera and library events the tests emit.
        backend.paired += "phone-1"
    }

    @After
    fun stop() {
        TestSupport.reset()
        backend.close()
        // Both properties are cleared so a later test does not inherit this test's server or card.
        System.clearProperty("soldeno.server")
        System.clearProperty("uvc.sd")
    }

    /**
     * Creates the service and delivers one start command, then blocks until all three sockets
     * report authed; every test calls it before emitting phone events.
     */
    private fun startCoreService() {
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        waitFor(what = "auth") { sm.controlAuthed && sm.cameraAuthed && sm.mediaAuthed }
    }

    /**
     * Events accumulate for the Backend's lifetime, so several checks compare counts taken before
     * and after an action.
     */
    private fun frames(ns: String, name: String) = backend.events(ns, name).map { it.data as Map<*, *> }

    @Test
    fun settingsReachTheDashcamAndItsClockIsSetWhenOpened() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Broadcasts MainActivity.USB_PERMISSION to the app's own package with an empty shadow
            // UsbDevice and EXTRA_PERMISSION_GRANTED true; the test then expects the dashcam clock
            // to be set.
            app.sendBroadcast(Intent(MainActivity.USB_PERMISSION).setPackage(app.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, Shadow.newInstanceOf(UsbDevice::class.java))
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
            waitFor(what = "clock set") { cam.clock != null }
        }
        // Only the first ten characters, the yyyy-MM-dd part, are compared with today's date on
        // the test machine.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(java.util.Date()), cam.clock!!.take(10))
        startCoreService()
        fun command(cmd: String, data: Any? = null) =
            backend.emit("/control", "command", if (data == null) mapOf("cmd" to cmd) else mapOf("cmd" to cmd, "data" to data))
        command("camera_flip", true)
        // Waiting for flip on before sending flip off shows the first command took effect, since
        // the later combined wait only sees the final state.
        waitFor(what = "flip on") { cam.flip }
        command("camera_flip", false)
        command("camera_mirror", true)
        command("camera_audio_recording", false)
        command("camera_speed_unit", "mph")
        // The four commands are checked together in one wait, including speedText reading "0 mph"
        // after the mph unit.
        waitFor(what = "settings") { !cam.flip && cam.mirror && !cam.audio && cam.speedText == "0 mph" }
        command("camera_format_tf")
        // Formatting must empty both norm and photo, removing A.mp4 and P1 to P3.
        waitFor(what = "card emptied") { File(sd, "norm").list()!!.isEmpty() && File(sd, "photo").list()!!.isEmpty() }
        command("camera_reset_settings")
        waitFor(what = "defaults") { !cam.mirror && cam.audio && cam.speedText.isEmpty() }
        // After reset, up to 12 s is allowed for c and d to both read true again.
        waitFor(12_000, "reopened after reset") { cam.c && cam.d }

        cam.c() // the camera gone: refused and logged
        command("camera_flip", true)
        waitFor(what = "refusal logged") { ShadowLog.getLogs().any { it.msg.contains("Camera not initialized, cannot set flip") } }
        // The refused flip leaves cam.flip false.
        assertFalse(cam.flip)
    }

    @Test
    fun liveViewSendsJpegFramesAndStopSchedulesTheRelease() {
        startCoreService()
        // Asks for a JPEG stream from the a8 source for phone-1; all three conditions of the next
        // wait must hold before frames are counted.
        backend.emit("/camera", "camera_open", mapOf("action" to "start", "deviceId" to "phone-1", "streamMode" to "jpeg", "cameraSource" to "a8"))
        waitFor(what = "A8 opened and streaming") { cam.c && cam.d && CameraStreamer.getInstance(app).streaming }
        // the sensor's units, decoded by the app's decoder, reach the phone as JPEGs (at most one per 125 ms)
        waitFor(what = "camera_frames") { frames("/camera", "camera_frame").size >= 5 }
        val sent = frames("/camera", "camera_frame").take(5)
        assertEquals("20261216033100", sent[0]["tabletId"])
        assertTrue(sent.all { shows(it, live) })
        // More than one distinct luma among five frames shows the stream moves through units
        // instead of repeating one picture.
        assertTrue(sent.map(::frameLuma).distinct().size > 1)

        backend.emit("/camera", "camera_open", mapOf("action" to "stop", "deviceId" to "phone-1"))
        waitFor(what = "stopped") { !CameraStreamer.getInstance(app).streaming }
        // The pause lets frames already in flight land, so the count taken next is final and must
        // not grow over the following 500 ms.
        Thread.sleep(300)
        val n = frames("/camera", "camera_frame").size
        Thread.sleep(500)
        assertEquals(n, frames("/camera", "camera_frame").size)
        advance(5_000) // started and stopped again within 15 s: the release counts from the last stop
        backend.emit("/camera", "camera_open", mapOf("action" to "start", "deviceId" to "phone-1", "streamMode" to "jpeg", "cameraSource" to "a8"))
        waitFor(what = "streaming again") { CameraStreamer.getInstance(app).streaming }
        backend.emit("/camera", "camera_open", mapOf("action" to "stop", "deviceId" to "phone-1"))
        waitFor(what = "stopped again") { !CameraStreamer.getInstance(app).streaming }
        Thread.sleep(300)
        // one frame of the sensor for a snapshot, then the A8 released 15 s after it
        fun snapshot() {
            // The count is recorded so exactly one new frame can be expected from the snapshot.
            val m = frames("/camera", "camera_frame").size
            backend.emit("/control", "command", mapOf("cmd" to "camera_snapshot"))
            // Allows up to 15 s for the single frame to arrive and for streaming to be off again.
            waitFor(15_000, "snapshot sent, stream ends") { frames("/camera", "camera_frame").size == m + 1 && !CameraStreamer.getInstance(app).streaming }
            Thread.sleep(500)
            assertEquals(m + 1, frames("/camera", "camera_frame").size)
            assertTrue(shows(frames("/camera", "camera_frame").last(), live))
            // At 10.5 s of virtual time the asserted flag is still true; 5 s more, 15.5 s in all,
            // crosses the 15 s release.
            advance(10_500)
            assertTrue(cam.c)
            advance(5_000)
            waitFor(what = "idle USB release") { !cam.c }
        }
        snapshot()
        snapshot() // after the release the snapshot opens the A8 itself

        // clearProperty returns the old value, kept in dir so the card can be restored afterwards.
        val dir = System.clearProperty("uvc.sd") // the A8 unplugged: nothing sent, nothing left streaming
        val n2 = frames("/camera", "camera_frame").size
        backend.emit("/control", "command", mapOf("cmd" to "camera_snapshot"))
        // Allows up to 30 s for the log line naming both the ensureCamera timeout and
        // camera_snapshot.
        waitFor(30_000, "open given up") { ShadowLog.getLogs().any { "ensureCamera timeout" in it.msg && "(camera_snapshot)" in it.msg } }
        Thread.sleep(500)
        assertEquals(n2, frames("/camera", "camera_frame").size)
        assertFalse(CameraStreamer.getInstance(app).streaming)
        System.setProperty("uvc.sd", dir)
        // With the card back, a snapshot again sends one frame and is released after 15 s.
        snapshot()
    }

    @Test
    fun libraryListsPhotosCapturesAndPlaysACardFile() {
        startCoreService()
        backend.emit("/media", "library_open", mapOf("action" to "start", "deviceId" to "phone-1"))
        waitFor(what = "photos") { frames("/media", "library_image").size == 3 }
        val thumb = Base64.getDecoder().decode(frames("/media", "library_image")[0]["data"] as String)
        // Thumbnails come back as 640 × 480, smaller than the 1280 × 720 originals.
        BitmapFactory.decodeByteArray(thumb, 0, thumb.size).let { assertEquals(640 to 480, it.width to it.height) }
        assertTrue(frames("/media", "library_video").isEmpty()) // the card's dates never parse (hidden literals)
        backend.emit("/media", "library_reload", emptyMap<String, Any>())
        waitFor(what = "library_complete") { frames("/media", "library_complete").isNotEmpty() }
        backend.emit("/media", "library_capture", emptyMap<String, Any>())
        // Capture writes one new photo, taking the folder from three files to four.
        waitFor(what = "photo taken") { File(sd, "photo").list()!!.size == 4 }

        // streamMode playback asks for frames; the download test sends the same request without it
        // and gets an upload instead.
        backend.emit("/media", "library_video_request", mapOf("filename" to "A.mp4", "streamMode" to "playback"))
        waitFor(what = "playing") { cam.playbackMode && cam.playing?.name == "A.mp4" && PlaybackCamera.getInstance(app).playbackActive }
        waitFor(what = "playback_frame") { frames("/media", "playback_frame").isNotEmpty() }
        val played = frames("/media", "playback_frame")[0]
        // The filename comes back with an sd prefix and a double slash before norm, exactly as
        // asserted.
        assertEquals("sd//norm/A.mp4", played["filename"])
        assertTrue(shows(played, clip))

        backend.emit("/media", "library_video_control", mapOf("action" to "pause"))
        backend.emit("/media", "library_video_control", mapOf("action" to "seek", "positionMs" to 2000))
        // Seeking to 2000 ms must land on index 60, 30 units per second. The pause goes first, so
        // the index must still be 60 after 200 ms.
        waitFor(what = "paused at 2 s") { cam.paused && cam.playIndex == 60 }
        Thread.sleep(200)
        assertEquals(60, cam.playIndex)
        backend.emit("/media", "library_video_stop_playback", emptyMap<String, Any>())
        waitFor(what = "playback ended") { cam.playing == null && !PlaybackCamera.getInstance(app).playbackActive }

        backend.emit("/media", "library_open", mapOf("action" to "stop", "deviceId" to "phone-1"))
        // Closing the library clears libraryOpenActive and playback mode; 15.5 s of virtual time
        // then passes the idle release.
        waitFor(what = "preview mode restored") { !sm.libraryOpenActive && !cam.playbackMode }
        advance(15_500)
        waitFor(what = "idle USB release") { !cam.c }
    }

    @Test
    fun libraryDownloadUploadsTheFileAndCancelStopsIt() {
        // 5 MiB (5,242,880 bytes) of a repeating byte pattern, which the test expects to upload in
        // two chunks.
        val big = ByteArray(5 shl 20) { (it * 31).toByte() }
        File(sd, "norm/B.mp4").writeBytes(big)
        val gate = CountDownLatch(1)
        val serve = backend.routes.getValue(MediaUpload.PATH)
        // Wraps the upload route so the request that brings the count to two, B's first chunk, is
        // held for up to 10 s until gate opens. The cancel therefore arrives mid-transfer.
        backend.routes[MediaUpload.PATH] = { r -> serve(r).also { if (upload.uploads.size == 2) gate.await(10, TimeUnit.SECONDS) } }
        startCoreService()
        backend.emit("/media", "library_open", mapOf("action" to "start", "deviceId" to "phone-1"))
        waitFor(what = "library open") { frames("/media", "library_image").size == 3 }

        backend.emit("/media", "library_video_request", mapOf("filename" to "A.mp4"))
        waitFor(what = "A uploaded") { upload.uploads.size == 1 }
        val body = upload.uploads[0].body
        val a = File(sd, "norm/A.mp4").readBytes()
        // ISO-8859-1 maps each byte to one char, so a substring search finds A's raw bytes and its
        // name in the upload body.
        assertTrue(String(body, Charsets.ISO_8859_1).contains(String(a, Charsets.ISO_8859_1)))
        assertTrue(String(body, Charsets.ISO_8859_1).contains("A.mp4"))

        backend.emit("/media", "library_video_request", mapOf("filename" to "B.mp4")) // two chunks
        waitFor(what = "B's first chunk") { upload.uploads.size == 2 }
        backend.emit("/media", "library_video_cancel", emptyMap<String, Any>())
        Thread.sleep(300)
        gate.countDown()
        Thread.sleep(500)
        // After the gate opens, no further chunk of B follows the cancel.
        assertEquals(2, upload.uploads.size)

        backend.emit("/media", "library_video_request", mapOf("filename" to "none.mp4"))
        waitFor(what = "missing file logged") { ShadowLog.getLogs().any { it.msg.contains("none.mp4") } }
        Thread.sleep(300)
        // A missing file is only logged and causes no upload.
        assertEquals(2, upload.uploads.size)
    }
}
