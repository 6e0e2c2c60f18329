/*
 * Exercises the A6 USB DVR path under Robolectric: a shadow UsbManager holds the A6 device, the
 * card is a temp directory named by idvr.sd, and a LiveKitServer is hooked to the Backend with
 * serveTokens. In every test the foreground service is already running with camera and media
 * sockets authed. Each test body only emits phone events and waits on published tracks, Backend
 * events, threads or log lines. The virtual clock is moved with advance to cross the capturer's
 * frame limit and the DVR's linger timeout. stop closes the library service, clears any lingering
 * camera and removes the USB device before the next test.
 */
package com.soldeno.remote.tablet

import android.hardware.usb.UsbManager
import app.obralin.ExtraCameraStreamer
import app.socket.SocketManager
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import com.soldeno.remote.tablet.services.library.A6LibraryService
import com.soldeno.remote.tablet.services.webrtc.LiveKitRoomCache
import dvr.DvrFile
import dvr.UsbMassStorage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import standin.A6UsbConnection
import standin.Backend
import standin.LiveKitServer

/** The A6 USB DVR: live capture to LiveKit and its library, run against the backend, LiveKit and A6 stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DvrTest {
    private lateinit var backend: Backend
    private lateinit var livekit: LiveKitServer
    private lateinit var sd: File
    /**
     * A getter, so shadowOf is applied to the current UsbManager on each use.
     */
    private val usb get() = shadowOf(app.getSystemService(UsbManager::class.java))
    /**
     * Each test instance gets its own device object, added in start and removed in stop.
     */
    private val a6 = A6UsbConnection.device()

    @Before
    fun start() {
        TestSupport.reset()
        LiveKitRoomCache.drop("test")
        backend = Backend()
        livekit = LiveKitServer().also { it.serveTokens(backend) }
        sd = Files.createTempDirectory("idvr").toFile()
        File(sd, "clip1.avi").writeBytes(ByteArray(4096))
        System.setProperty("soldeno.server", backend.url)
        System.setProperty("idvr.sd", sd.path)
        // The A6 is attached with permission already granted, before the service starts.
        usb.addOrUpdateUsbDevice(a6, true)
        paired()
        backend.paired += "phone-1"
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        // instance may still be null, and comparing with == true turns that case into false
        // instead of throwing.
        waitFor(what = "auth") { SocketManager.instance?.let { it.cameraAuthed && it.mediaAuthed } == true }
    }

    @After
    fun stop() {
        // The library service and any lingering camera are shut down before the general reset; the
        // servers and USB device follow.
        A6LibraryService.getInstance(app).close()
        ExtraCameraStreamer.lingeringCamera?.stopCapture()
        ExtraCameraStreamer.lingeringCamera = null
        TestSupport.reset()
        backend.close()
        livekit.close()
        usb.removeUsbDevice(a6)
        System.clearProperty("soldeno.server")
        System.clearProperty("idvr.sd")
    }

    /**
     * Every library event carries deviceId phone-1; data from the caller is merged after it and
     * could override it.
     */
    private fun library(event: String, data: Map<String, Any?> = emptyMap()) =
        backend.emit("/media", event, mapOf("deviceId" to "phone-1") + data)

    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun liveA6FramesReachTheTrackAndTheDvrLingersAfterStop() {
        backend.emit("/camera", "camera_open", mapOf("action" to "start", "streamMode" to "webrtc", "cameraSource" to "a6", "deviceId" to "phone-1"))
        val room = livekit.room("room-phone-1")
        waitFor(what = "published") { room.published().size == 1 }
        // frames pass the capturer's 20 fps limit as the clock moves
        waitFor(what = "frames on the track") { advance(100); room.published().single().frames.get() >= 3 }
        val dvr = ExtraCameraStreamer.getInstance(app).standbyCamera!!
        assertTrue(dvr.nativeHandle != 0L && dvr.frameCount > 0)

        backend.emit("/camera", "camera_open", mapOf("action" to "stop", "deviceId" to "phone-1"))
        // After stop the track is gone and the same DVR object is kept as lingeringCamera.
        waitFor(what = "unpublished") { room.published().isEmpty() && ExtraCameraStreamer.lingeringCamera === dvr }
        // At 29 s the handle is still open. 2 s more, 31 s in all, lets the linger time out,
        // clearing lingeringCamera and zeroing the handle.
        advance(29_000)
        assertTrue(dvr.nativeHandle != 0L)
        advance(2_000)
        waitFor(what = "dvr stopped") { ExtraCameraStreamer.lingeringCamera == null && dvr.nativeHandle == 0L }
    }

    @Test
    fun aDvrFileLongerThanOneReadReportsOnlyTheBytesItCopied() {
        // the file's header announces 300000 bytes; a read gives at most 256 KiB of them
        val conn = app.getSystemService(UsbManager::class.java)!!.openDevice(a6)
        val storage = UsbMassStorage(conn, a6.getInterface(0).getEndpoint(0), a6.getInterface(0).getEndpoint(1))
        // 41 sectors of 512 bytes, a byte offset of 20,992.
        val start = 41 * 512 // the first data cluster of the stand-in's disk
        // 80 entries stepping by 8 from 41 (41, 49, … 673); 80 × 4096 = 327,680, the 320 KiB
        // passed as the third argument.
        storage.file = DvrFile("akfile", 0, 320L shl 10, 4096, LongArray(80) { 41L + 8 * it })
        val header = ByteBuffer.wrap(A6UsbConnection.image).order(ByteOrder.LITTLE_ENDIAN)
        val old = header.getInt(start)
        // Writes 299,968 little-endian into the first four bytes of that cluster.
        header.putInt(start, 300_000 - 32)
        try {
            // Filled with 0x5A so bytes the read left untouched would not match the image.
            val buffer = ByteArray(1 shl 20) { 0x5A }
            val n = storage.ioHandle.read(buffer, buffer.size)
            // n must reach 262,144 (256 KiB), and exactly the first n bytes must equal the image
            // from start.
            assertTrue(n >= 262144)
            assertArrayEquals(A6UsbConnection.image.copyOfRange(start, start + n), buffer.copyOf(n))
        } finally {
            // The image is shared across tests, so its original value is put back even when an
            // assertion fails.
            header.putInt(start, old)
        }
    }

    @Test
    fun libraryOpensOverUsbListsNothingTakesAPhotoAndCloses() {
        library("library_open", mapOf("action" to "start", "cameraSource" to "a6", "filterType" to "video"))
        waitFor(what = "library_complete") { backend.events("/media", "library_complete").isNotEmpty() }
        assertTrue(A6LibraryService.isActive())
        assertFalse(logged("camera unavailable"))
        assertTrue(backend.events("/media", "library_video").isEmpty()) // the list's status key is hidden

        library("library_capture")
        // A capture must leave a non-empty .jpg in the card directory.
        waitFor(what = "photo on the card") { sd.listFiles()!!.any { it.name.endsWith(".jpg") && it.length() > 0 } }

        library("library_open", mapOf("action" to "stop"))
        waitFor(what = "closed") { !A6LibraryService.isActive() }
        // Closing must also clear the socket manager's a6LibraryOpen flag.
        assertFalse(SocketManager.instance!!.a6LibraryOpen)
    }

    @Test
    fun unknownVideoIsRefusedAndAnUnpluggedDvrCompletesEmpty() {
        library("library_open", mapOf("action" to "start", "cameraSource" to "a6"))
        waitFor(what = "library_complete") { backend.events("/media", "library_complete").size == 1 }
        library("library_video_request", mapOf("filename" to "clip1.avi", "streamMode" to "playback"))
        library("library_video_request", mapOf("filename" to "clip1.avi"))
        // The playback request and the plain download request are each refused with their own log
        // line, and neither produces a progress event.
        waitFor(what = "refused") { logged("A6 play: unknown clip1.avi") && logged("A6 download: unknown clip1.avi") }
        assertTrue(backend.events("/media", "library_video_progress").isEmpty())
        library("library_open", mapOf("action" to "stop"))
        waitFor(what = "closed") { !A6LibraryService.isActive() }

        usb.removeUsbDevice(a6)
        library("library_open", mapOf("action" to "start", "cameraSource" to "a6"))
        // With the device removed, the open still ends in a second library_complete, with no
        // videos sent.
        waitFor(what = "empty library") { backend.events("/media", "library_complete").size == 2 }
        assertTrue(logged("A6 not plugged") && logged("A6 library: camera unavailable"))
        assertEquals(0, backend.events("/media", "library_video").size)
    }

    @Test
    fun aDvrThatGaveNoStatusIsStoppedWhenTheLibraryOpensAgain() {
        // Counts live threads named a6-capture.
        fun captures() = Thread.getAllStackTraces().keys.count { it.name == "a6-capture" && it.isAlive }
        val before = captures()
        synchronized(A6UsbConnection.image) { // the DVR's disk answers no read: no status within the open's 15 s
            library("library_open", mapOf("action" to "start", "cameraSource" to "a6"))
            // Allows up to 25 s for the first open to give up.
            waitFor(25_000, "open given up") { logged("A6 library: camera unavailable") }
            library("library_open", mapOf("action" to "start", "cameraSource" to "a6"))
            // A second open while the first capture thread is still alive must bring the count to
            // two above the baseline.
            waitFor(what = "second capture") { captures() == before + 2 }
        }
        // Once the monitor is released, the second open completes.
        waitFor(what = "library_complete") { backend.events("/media", "library_complete").size == 2 }
        library("library_open", mapOf("action" to "stop"))
        waitFor(what = "closed") { !A6LibraryService.isActive() }
        // After stop, every capture thread started here has ended.
        waitFor(what = "no capture left") { captures() == before }
    }
}
