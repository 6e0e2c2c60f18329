/*
 * Sends camera_open events over the backend's /camera namespace and checks what is published in
 * the LiveKit room named after the device. The checks cover track settings, frame flow, room reuse
 * and the release of sources that deliver no image. Setup pairs the tablet, starts
 * CameraForegroundService and waits for /camera authentication, so every test begins with a
 * session ready. Frames come either from a file of H.264 units under the "uvc.sd" directory or
 * from VisionApp relays, whose frames carry a luma value that tells which channel or source was
 * asked for. Most waits move the app's clock with advance, because opens, probes and frame pacing
 * all run on it.
 */
package com.soldeno.remote.tablet

import android.content.ComponentName
import android.content.Intent
import app.camera.CameraStreamer
import app.camera2.CameraSource
import app.obralin.ExtraCameraStreamer
import app.socket.SocketManager
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import com.soldeno.remote.tablet.services.webrtc.LiveKitRoomCache
import com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService
import com.syu.ms.SyuToolkit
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
import standin.LiveKitServer
import standin.VisionApp

/** camera_open from the phone published to LiveKit, run against the backend, LiveKit, dashcam, SYU and vision stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StreamsTest {
    private lateinit var backend: Backend
    private lateinit var livekit: LiveKitServer
    /**
     * Rooms are named "room-" plus the deviceId, so "phone-1" publishes into "room-phone-1".
     */
    private val room get() = livekit.room("room-phone-1")
    private val rtc get() = WebRTCCameraService.getInstance(app)
    /**
     * Set only by tests that serve relays, and closed after each test.
     */
    private var relays: VisionApp.Relays? = null

    @Before
    fun start() {
        TestSupport.reset()
        // Dropping the cached room before each test keeps the token and connect counts independent
        // of earlier tests.
        LiveKitRoomCache.drop("test")
        backend = Backend()
        // The backend's token route is served by the LiveKit server, which records each token
        // request.
        livekit = LiveKitServer().also { it.serveTokens(backend) }
        System.setProperty("soldeno.server", backend.url)
        System.setProperty("uvc.sd", Files.createTempDirectory("uvc").toString())
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // Any bind to that component name is answered with a SyuToolkit instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.syu.ms", "app.ToolkitService"), SyuToolkit())
        paired()
        backend.paired += "phone-1"
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        waitFor(what = "/camera auth") { SocketManager.instance?.cameraAuthed == true }
    }

    @After
    fun stop() {
        TestSupport.reset()
        backend.close()
        livekit.close()
        relays?.close()
        System.clearProperty("soldeno.server")
        System.clearProperty("uvc.sd")
    }

    /**
     * All four fields are always sent, so a null source or deviceId reaches the app as a null
     * value.
     */
    private fun open(action: String, source: String? = null, deviceId: String? = "phone-1") =
        backend.emit("/camera", "camera_open", mapOf("action" to action, "streamMode" to "webrtc", "cameraSource" to source, "deviceId" to deviceId))

    /**
     * Waits until the device's room has exactly n published tracks; 0 means the stop has
     * completed.
     */
    private fun published(n: Int) = waitFor(what = "$n track(s) published") { room.published().size == n }

    /** Waits while the streamers' clock moves: their opens and probes wait on it. */
    private fun settle(what: String, condition: () -> Boolean) = waitFor(30_000, what) { advance(500); condition() }

    @Test
    fun a8IsPublishedWatchedWithItsFramesAndItsRoomReused() {
        // the dashcam's sensor: H.264 units, 30 a second
        File(System.getProperty("uvc.sd"), "live.h264").writeBytes((0 until 30).flatMap { listOf<Byte>(0, 0, 0, 1, 0x41, it.toByte()) }.toByteArray())
        // The viewer joins before the start, so it is counted as soon as the publisher is in the
        // room.
        livekit.addViewer("room-phone-1", "phone")
        open("start", "a8")
        published(1)
        val track = room.published().single()
        // The track is named "camera", is capped at 1.2 Mbit/s and 20 fps, and has no simulcast.
        assertEquals(listOf("camera", 1_200_000, 20, false), listOf(track.name, track.maxBitrate, track.maxFps, track.simulcast))
        // Exactly one token was requested, with the publisher role.
        assertEquals("publisher", livekit.tokenRequests.single().getString("role"))
        waitFor(what = "viewer") { rtc.isPublishingOrStarting() && rtc.remoteViewerCount() == 1 }
        // decoded by the app's decoder, they reach the track (the capturer's 20 fps limit runs on the clock)
        waitFor(what = "frames on the track") { advance(100); track.frames.get() >= 3 }
        // A further increase shows that frames keep flowing, not just a single burst.
        val seen = track.frames.get()
        waitFor(what = "more frames") { advance(100); track.frames.get() > seen }

        open("stop")
        published(0)
        // After the stop, the frame count must not grow while the clock moves 100 ms five times,
        // with real pauses in between.
        Thread.sleep(300)
        val sent = track.frames.get()
        repeat(5) { advance(100); Thread.sleep(100) }
        assertEquals(sent, track.frames.get())
        open("start", "a8")
        published(1)
        // A restart within the parking time reuses the room: there is still one token request and
        // one connect.
        assertEquals(1, livekit.tokenRequests.size)
        assertEquals(1, room.connects.get())
    }

    @Test
    fun parkedRoomServesOnlyItsDeviceAndOnlyFor180s() {
        open("start", "a8")
        published(1)
        // a card with no sensor sends no frame: after 4 s the stream asks for the USB preview again
        waitFor(9_000, "recovery") { ShadowLog.getLogs().any { "during stream (no_frames_after_start)" in it.msg } }
        open("stop")
        published(0)
        // 181 s is past the 180 s parking limit, so the next start asks for a second token.
        advance(181_000)
        open("start", "a8")
        published(1)
        assertEquals(2, livekit.tokenRequests.size)
        open("stop")
        published(0)
        // A different deviceId never gets the parked room: it publishes in its own room and costs
        // a third token.
        open("start", "a8", deviceId = "phone-2")
        waitFor(what = "other device's room") { livekit.room("room-phone-2").published().size == 1 }
        assertEquals(3, livekit.tokenRequests.size)
    }

    @Test
    fun cvbsIsPublishedOnItsChannelAndReleasedWhenNoImageComes() {
        open("start", "cvbs1")
        published(1)
        val streamer = CameraStreamer.getInstance(app)
        // "cvbs1" opens channel 1 on the streamer's channel selector.
        waitFor(what = "channel 1 open") { streamer.syuChannel.activeChannel == 1 }
        // no camera delivers an image: the probe, the 10 s recovery, then the loss path
        repeat(20) { if (streamer.running) advance(2_000) }
        // The 20 steps of 2 s above give at most 40 s of clock. After that the source must be
        // released, with no track left.
        waitFor(what = "released") { !streamer.running && room.published().isEmpty() }
        assertTrue(ShadowLog.getLogs().any { "Stream lost (cvbs source unavailable)" in it.msg })

        // The usb and cam360_front sources go through ExtraCameraStreamer instead, and each must
        // be released the same way.
        for (source in listOf("usb", "cam360_front")) {
            open("start", source)
            published(1)
            val extra = ExtraCameraStreamer.getInstance(app)
            repeat(20) { if (extra.running) advance(2_000) }
            waitFor(what = "$source released") { !extra.running && room.published().isEmpty() }
        }
        // Each source leaves its own log line on the way out.
        assertTrue(ShadowLog.getLogs().any { "CAM360_FRONT: 360 tạm tắt" in it.msg })
        assertTrue(ShadowLog.getLogs().any { "No USB webcam" in it.msg })
    }

    @Test
    fun cvbsRouteResetProbesTheOtherCamerasAgain() {
        // Exercises the router on its own, with no stream running.
        val router = CameraStreamer.getInstance(app).router
        // Lazy, so the other ids are only computed when the router asks for them.
        val others = lazy { listOf("5", "6") }
        fun candidates() = router.filterSources(others, setOf("6"), CameraSource.CVBS1, "1")
        // Route id "1" comes first, then the other ids minus the excluded "6", giving ["1", "5"].
        assertEquals(listOf("1", "5"), candidates())
        // once probed, only the route's own ids are tried, until the route is reset
        assertEquals(listOf("1"), candidates())
        // The reset clears that memory, so the next call probes "5" again.
        router.resetRoute()
        assertEquals(listOf("1", "5"), candidates())
    }

    /** The vision app's relays, closed after the test. */
    private fun serveRelays() = VisionApp.serveRelays().also { relays = it }

    /** What the app asked of [relay], per connection. */
    private fun asked(relay: String) = relays!!.feeds.filter { it.relay == relay }.map { it.asked.toList() }

    /** The one published track, once frames of [luma] grow on it. */
    private fun streaming(luma: Int): LiveKitServer.Track {
        // Luma tells the sources apart: in these tests cvbs1 gives 1, cvbs2 gives 2, usb gives 100
        // and a6 gives 110.
        settle("frames of luma $luma") { room.published().singleOrNull()?.luma == luma }
        val track = room.published().single()
        val frames = track.frames.get()
        // More than three new frames, all of the same luma, show that the stream is running and
        // not repeating one stale frame.
        settle("frames growing") { track.frames.get() > frames + 3 && track.luma == luma }
        return track
    }

    private fun claimCvbs() {
        var granted: Boolean? = null
        // The claim answers through the callback, and only true lets the test go on.
        VisionApp.claim(app, "cvbs") { granted = it }
        waitFor(what = "cvbs claimed") { granted == true }
    }

    private fun stopped() {
        open("stop")
        published(0)
        // The count covers every track ever held by the room, so frames arriving on an older track
        // would also show.
        val frames = room.tracks.sumOf { it.frames.get() }
        // Every relay connection must close after the stop; the count is then checked again after
        // 2 s on the clock.
        waitFor(what = "relay connection ended") { relays!!.feeds.none { it.open } }
        advance(2_000)
        assertEquals(frames, room.tracks.sumOf { it.frames.get() })
    }

    @Test
    fun cvbsFramesComeFromTheVisionRelayOnTheChannelAsked() {
        serveRelays()
        claimCvbs()
        open("start", "cvbs1")
        streaming(luma = 1)
        open("start", "cvbs2")
        streaming(luma = 2)
        // There is one relay connection per source, each asking only for its own channel: [[1],
        // [2]].
        assertEquals(listOf(listOf(1), listOf(2)), asked(VisionApp.CVBS))
        // Switching from cvbs1 to cvbs2 publishes a new track, so the room has held two.
        assertEquals(2, room.tracks.size)
        stopped()
    }

    @Test
    fun extraCameraFramesComeFromTheVisionRelayForTheSourceAsked() {
        serveRelays()
        open("start", "usb")
        streaming(luma = 100)
        open("start", "a6")
        streaming(luma = 110)
        // The extra relay is asked for 100 for usb and 110 for a6, once per connection.
        assertEquals(listOf(listOf(100), listOf(110)), asked(VisionApp.EXTRA))
        stopped()
    }

    @Test
    fun aClosedRelayIsReconnectedOnTheSameTrack() {
        serveRelays()
        claimCvbs()
        for ((source, relay, luma) in listOf(Triple("cvbs1", VisionApp.CVBS, 1), Triple("usb", VisionApp.EXTRA, 100))) {
            open("start", source)
            val track = streaming(luma)
            // Closing the relays and serving them again drops the app's connection without
            // stopping the stream.
            relays!!.close()
            serveRelays()
            // the app's loss path recovers its source from the relay, on the track it publishes
            waitFor(what = "$source relay asked again") { asked(relay) == listOf(listOf(luma)) }
            // The recovered frames must arrive on the same track object, and no "Stream lost" line
            // may be logged for either source.
            assertEquals(track, streaming(luma))
        }
        assertFalse(ShadowLog.getLogs().any { "Stream lost" in it.msg })
    }

    @Test
    fun switchingSourcesLeavesOnePublisher() {
        open("start", "a8")
        published(1)
        open("start", "cvbs1")
        settle("cvbs publishing") { CameraStreamer.getInstance(app).running && room.published().size == 1 }
        // While the cvbs streamer publishes, the WebRTC camera service is not publishing.
        assertFalse(rtc.isPublishingOrStarting())
        open("start", "a8")
        settle("a8 again") { rtc.isPublishingOrStarting() && !CameraStreamer.getInstance(app).running }
        published(1)
        // "a8", cvbs1 and "a8" again each publish their own track, three in all.
        assertEquals(3, room.tracks.size)
    }

    @Test
    fun unpluggedDashcamOrRefusedTokenPublishesNothingAndTheNextStartWorks() {
        // clearProperty returns the previous value, which is kept so the card can be restored
        // later.
        val sd = System.clearProperty("uvc.sd") // the A8 unplugged (also from the last test's stream recovery)
        UvcCamera.f().c()
        open("start", "a8")
        // The start must give up by timeout, with the open logged as coming from camera_open, and
        // must publish nothing: no token and no track.
        waitFor(30_000, "open given up") { ShadowLog.getLogs().any { "ensureCamera timeout" in it.msg && "(camera_open)" in it.msg } }
        Thread.sleep(1_000)
        assertTrue(livekit.tokenRequests.isEmpty() && room.tracks.isEmpty() && !rtc.isPublishingOrStarting())
        System.setProperty("uvc.sd", sd)

        // With no deviceId, the token request carries an empty string and is refused, and the
        // publisher must not stay in its starting state.
        open("start", "a8", deviceId = null)
        waitFor(what = "token refused") { livekit.tokenRequests.size == 1 && !rtc.isPublishingOrStarting() }
        assertEquals("", livekit.tokenRequests[0].getString("deviceId"))
        assertTrue(room.tracks.isEmpty())
        // The failures leave no state behind: a normal start now publishes.
        open("start", "a8")
        published(1)
    }

    @Test
    fun broadcastStartsAndStopsASource() {
        // The broadcast uses CameraForegroundService's stream action and carries the action and
        // the source as extras.
        fun send(action: String) = app.sendBroadcast(Intent(CameraForegroundService.ACTION_CAMERA_STREAM)
            .putExtra("action", action).putExtra("source", "cvbs2"))
        send("start")
        // requestedSource holds what the streamer was asked for, so it names cvbs2 before the
        // track is up.
        waitFor(what = "cvbs2 publishing") { CameraStreamer.getInstance(app).requestedSource?.key == "cvbs2" }
        published(1)
        send("stop")
        // settle keeps the clock moving so that the stop can complete.
        settle("stopped") { room.published().isEmpty() }
        assertFalse(CameraStreamer.getInstance(app).running)
        // A stop sent by broadcast is an ordinary stop, not a loss.
        assertFalse(ShadowLog.getLogs().any { "Stream lost" in it.msg })
    }
}
