/*
 * Runs pairing, the start of CameraForegroundService and its socket session against a local
 * Backend. The Backend records each socket event per namespace and can refuse authentication, drop
 * connections or emit events. Setup grants every runtime permission, allows overlays and marks the
 * notification step as skipped, so a paired launch goes straight on to the services. Tests mostly
 * poll the flags of the shared SocketManager, and TestSupport.advance moves the app's clock so
 * retry and report timers fire without real waiting. System properties point the app at the
 * backend and, where set, at a temporary directory used as the dashcam's card; both are cleared
 * after each test.
 */
package com.soldeno.remote.tablet

import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.camera2.CameraStreamer
import app.socket.SocketManager
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.prefs
import com.soldeno.remote.tablet.TestSupport.waitFor
import com.soldeno.remote.tablet.core.RequiredPermissions
import com.soldeno.remote.tablet.core.ServiceRestartReceiver
import com.soldeno.remote.tablet.utils.FileLogger
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import standin.Backend

/** Pairing, the core services' start and the backend session, run against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var backend: Backend

    @Before
    fun start() {
        TestSupport.reset()
        backend = Backend()
        System.setProperty("soldeno.server", backend.url)
        shadowOf(app).grantPermissions(*RequiredPermissions.runtime().toTypedArray())
        ShadowSettings.setCanDrawOverlays(true)
        // This is the preference that choosing later on the notification step sets; with it,
        // launch passes that step without asking.
        prefs.edit().putBoolean("notificationPermissionSkipped", true).commit()
    }

    @After
    fun stop() {
        TestSupport.reset()
        backend.close()
        System.clearProperty("soldeno.server")
        System.clearProperty("uvc.sd")
    }

    /**
     * Looked up on each use, so it follows whatever instance the app holds at that moment.
     */
    private val sm get() = SocketManager.getInstance(app)

    /** The foreground service's start, as the system runs it for a paired tablet. */
    private fun startCoreService() = Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1).also {
        // Returns the ServiceController only once all four namespaces have sent authenticate, so
        // later startCommand calls act on a service that is already in session.
        waitFor(what = "authenticate on 4 namespaces") {
            listOf("/control", "/camera", "/media", "/map").all { backend.events(it, "authenticate").isNotEmpty() }
        }
    }

    @Test
    fun pairingShowsIssuedCodeAndStoresPhoneOnClaim() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mã kích hoạt")).fetchSemanticsNodes().isNotEmpty() }
            // Supplying a token through callback 1 lets the app leave the licence screen and start
            // pairing.
            scenario.onActivity { LicenseCallback(it, 1)("server-token") }
            // the socket answers in real time, the screen's clock runs between the looks
            fun until(condition: () -> Boolean) = waitFor { compose.waitForIdle(); condition() }
            // Each step waits on a socket answer in real time, and calling waitForIdle at every
            // poll keeps the screen's clock running meanwhile.
            until { backend.events("/pairing", "tablet_join").isNotEmpty() }
            val tabletId = prefs.getString("tabletId", null)!!
            until { backend.codeFor(tabletId) != null }
            val code = backend.codeFor(tabletId)!!
            // The code is shown split after its third digit, so "123456" appears as "123 456".
            until { compose.onAllNodes(hasText("${code.take(3)} ${code.drop(3)}")).fetchSemanticsNodes().isNotEmpty() }
            // The tabletKey sent with the join must be exactly 64 characters long.
            assertEquals(64, (backend.events("/pairing", "tablet_join")[0].data as Map<*, *>)["tabletKey"].toString().length)

            // The wrong code is six digits that differ from the issued one. The claim fails, and
            // after 500 ms nothing has been stored as paired.
            assertFalse(backend.pair(if (code == "000000") "111111" else "000000", "phone-1"))
            advance(500)
            assertFalse(prefs.getBoolean("isPaired", false))

            assertTrue(backend.pair(code, "phone-1"))
            val am = shadowOf(app.getSystemService(AlarmManager::class.java))
            until { am.scheduledAlarms.isNotEmpty() } // the restart, after the pairing is stored
            assertTrue(prefs.getBoolean("isPaired", false))
            assertEquals("phone-1", prefs.getString("deviceId", null))
            assertEquals(tabletId, prefs.getString("tabletId", null))
            // Exactly one alarm is scheduled, and it is aimed at MainActivity, so the app reopens
            // itself once the pairing is stored.
            val alarm = am.scheduledAlarms.single()
            assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        }
    }

    @Test
    fun pairedStartRunsServicesAndAuthenticatesEveryNamespace() {
        paired()
        backend.paired += "phone-1"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) {
                var s: LicenseScreen? = null
                scenario.onActivity { s = it.screen.value }
                s == LicenseScreen.Connected
            }
        }
        // Drains the shadow's started-service queue until it returns null, so the list keeps the
        // order of the start calls.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(listOf(CameraForegroundService::class.java.name, AutoUpdateService::class.java.name), started)

        // The first two /control authenticate calls are refused and the third is accepted.
        backend.refuseAuth("/control", 2)
        val service = startCoreService()
        // The join carries the tablet id of the stored pairing, and /map authenticates with
        // deviceType head_unit.
        assertEquals("20261216033100", (backend.events("/pairing", "tablet_join")[0].data as Map<*, *>)["tabletId"])
        assertEquals("head_unit", (backend.events("/map", "authenticate")[0].data as Map<*, *>)["deviceType"])
        waitFor(what = "/map auth") { sm.mapAuthed }
        // The other namespaces authenticate while /control is still being refused.
        assertFalse(sm.controlAuthed)
        // Retries are spaced on the app's clock: advancing 2 s brings the second try and 4 s more
        // the third, giving three authenticate events in all.
        advance(2_000)
        waitFor(what = "2nd try") { backend.events("/control", "authenticate").size == 2 }
        advance(4_000)
        waitFor(what = "3rd try, accepted") { sm.controlAuthed }
        assertEquals(3, backend.events("/control", "authenticate").size)
        // Once /control is accepted, a refresh timer is running.
        assertTrue(sm.authRefreshTimer != null)

        // a server-side kick is reconnected and authenticated again
        backend.disconnect("/control")
        waitFor(what = "dropped") { !sm.controlAuthed }
        // 6 s on the clock is enough for the reconnect, which adds the fourth authenticate.
        advance(6_000)
        waitFor(what = "re-auth") { backend.events("/control", "authenticate").size == 4 && sm.controlAuthed }

        // started again (the app opened again): one camera-stream broadcast starts its source once
        val tokens = AtomicInteger()
        // The token route counts each call and answers 404 with an empty body, so each source
        // start shows up as one count and no stream follows.
        backend.routes["/api/webrtc/token"] = { tokens.incrementAndGet(); Backend.Reply(404, ByteArray(0)) }
        val callback = UvcCamera.usbErrorCallback
        service.startCommand(0, 2)
        // The second startCommand has run its start-up once UvcCamera's error callback has been
        // replaced by a new object.
        waitFor(what = "2nd start-up") { UvcCamera.usbErrorCallback !== callback }
        app.sendBroadcast(Intent(CameraForegroundService.ACTION_CAMERA_STREAM).putExtra("source", "cvbs2"))
        waitFor(what = "source start") { tokens.get() > 0 }
        // Half a second of real time gives a second start of the same source the chance to reach
        // the token route, yet the count must still be 1.
        Thread.sleep(500)
        assertEquals(1, tokens.get())
    }

    @Test
    fun openBeforeAuthRunsAfterIt() {
        paired()
        backend.paired += "phone-1"
        val sd = Files.createTempDirectory("uvc").toFile() // the A8 attached, one photo on its card
        File(sd, "photo").mkdirs()
        File(sd, "photo/P1.jpg").outputStream().use {
            // An 8 by 8 JPEG is enough for the media namespace to list one image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        System.setProperty("uvc.sd", sd.path)
        // One refusal each on /camera and /media leaves both unauthenticated when the opens below
        // arrive.
        backend.refuseAuth("/camera", 1)
        backend.refuseAuth("/media", 1)
        startCoreService()
        backend.emit("/camera", "camera_open", mapOf("action" to "start", "deviceId" to "phone-1"))
        backend.emit("/media", "library_open", mapOf("action" to "start", "deviceId" to "phone-1"))
        // The camera open is held as pending rather than run while /camera is unauthenticated.
        waitFor(what = "parked") { sm.pendingCameraOpen != null }
        // Another second on the clock still runs nothing, and no library image is sent.
        advance(1_000)
        assertFalse(sm.cameraOpenActive)
        assertTrue(backend.events("/media", "library_image").isEmpty())

        // the session reconnects after a server-side kick and is accepted this time
        backend.disconnect("/camera")
        backend.disconnect("/media")
        advance(6_000)
        // The pending open is replayed after the second authenticate, and the camera streamer ends
        // up streaming.
        waitFor(what = "replayed") { sm.cameraOpenActive && CameraStreamer.getInstance(app).streaming }
        assertEquals(2, backend.events("/camera", "authenticate").size)
        // The clock moves 200 ms at each poll until the library image arrives.
        waitFor(what = "library listed") { advance(200); backend.events("/media", "library_image").isNotEmpty() }
    }

    @Test
    fun restartBroadcastStartsServicesOnlyWhenPairedAndLicensed() {
        app.sendBroadcast(Intent(ServiceRestartReceiver.ACTION_RESTART_SERVICES).setPackage(app.packageName))
        // Gives the broadcast one pass of waitFor before the queue is checked. Without a pairing,
        // nothing is started.
        waitFor { true }
        assertNull(shadowOf(app).nextStartedService)

        paired()
        app.sendBroadcast(Intent(ServiceRestartReceiver.ACTION_RESTART_SERVICES).setPackage(app.packageName))
        waitFor { true }
        // Once paired, the same broadcast starts CameraForegroundService and then
        // AutoUpdateService.
        assertEquals(CameraForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(AutoUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // the service asks for the restart when it goes
        Robolectric.buildService(CameraForegroundService::class.java).create().destroy()
        // Destroying the service sends the restart action, which the receiver answers as tested
        // above.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ServiceRestartReceiver.ACTION_RESTART_SERVICES })
    }

    @Test
    fun carLocationIsReportedOnMapAndOnRequest() {
        paired()
        backend.paired += "phone-1"
        val lm = app.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled so that simulated fixes are delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun fix(lat: Double, lng: Double) = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f; speed = 10f
        })
        // The first fix exists before the service starts.
        fix(10.7769, 106.7009)
        startCoreService()
        waitFor(what = "first report") { backend.events("/map", "car_location_report").isNotEmpty() }
        val first = backend.events("/map", "car_location_report")[0].data as Map<*, *>
        assertEquals(10.7769, first["lat"] as Double, 1e-9)
        assertEquals("phone-1", first["deviceId"])

        fix(10.7869, 106.7009) // about 1.1 km on
        // Reports follow 30 s steps of the app's clock. A move of 0.01 degrees of latitude, about
        // 1.1 km, produces the second report.
        advance(30_000)
        waitFor(what = "second report") { backend.events("/map", "car_location_report").size == 2 }
        advance(30_000) // standing still: nothing new
        // This pause in real time gives a wrongly sent third report time to arrive before the
        // count is checked.
        Thread.sleep(300)
        assertEquals(2, backend.events("/map", "car_location_report").size)

        backend.emit("/map", "request_current_location", mapOf("deviceId" to "phone-1"))
        waitFor(what = "current location") { backend.events("/map", "current_location_response").isNotEmpty() }
        // The answer carries the latest fix, 10.7869, not the first one.
        assertEquals(10.7869, (backend.events("/map", "current_location_response")[0].data as Map<*, *>)["lat"] as Double, 1e-9)
        // The fix's speed of 10 m/s is reported as 36 km/h, since 10 × 3.6 = 36.
        assertEquals(36, com.soldeno.remote.tablet.services.location.LocationService.getInstance(app).gpsSpeedKmh())
    }

    @Test
    fun locationRequestWithoutAnyFixAnswersNoFix() {
        paired()
        backend.paired += "phone-1"
        startCoreService()
        // /map is authenticated first, so the request arrives on an authenticated session.
        waitFor(what = "/map auth") { sm.mapAuthed }
        backend.emit("/map", "request_current_location", mapOf("deviceId" to "phone-1"))
        // the 8 s wait starts when the request arrives: the clock moves on until the answer
        waitFor(what = "current location") { advance(500); backend.events("/map", "current_location_response").isNotEmpty() }
        // With no fix at all, the answer carries the error "no_fix", and no periodic report is
        // sent either.
        assertEquals("no_fix", (backend.events("/map", "current_location_response")[0].data as Map<*, *>)["error"])
        assertTrue(backend.events("/map", "car_location_report").isEmpty())
    }

    @Test
    fun usbGrantOpensDashcamAndDetachMarksItLost() {
        val sd = Files.createTempDirectory("uvc").toFile()
        // The card directory is set for this test only and is cleared in finally, even if a wait
        // fails.
        System.setProperty("uvc.sd", sd.path)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                val device = Shadow.newInstanceOf(UsbDevice::class.java)
                // The permission result comes as the activity's USB_PERMISSION broadcast with the
                // grant flag set, carrying a shadow UsbDevice.
                app.sendBroadcast(Intent(MainActivity.USB_PERMISSION).setPackage(app.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
                waitFor(what = "camera open") { UvcCamera.f().c }
                // The detach carries the same device object as the grant.
                app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
                waitFor(what = "camera lost") { !UvcCamera.f().c && UvcCamera.f().u }
            }
        } finally {
            System.clearProperty("uvc.sd")
        }
    }

    @Test
    fun startWritesTheFileLog() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The log path must exist once the activity is up, and the file must hold the logger's
            // start line.
            val log = File(FileLogger.getLogPath()!!)
            assertTrue(log.readText().contains("FileLogger initialized"))
        }
    }
}
