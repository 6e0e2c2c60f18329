/*
 * Drives the tablet's telemetry and tracking reporters end to end under Robolectric, and checks
 * the parsing and sampling helpers directly. Before each test, start clears shared state, points
 * the app at a local Backend through the soldeno.server property, grants the runtime permissions,
 * binds a SyuToolkit as the toolkit service and stores a pairing. A test then starts
 * CameraForegroundService and waits for the /telemetry authenticate. CAN values go in through the
 * toolkit's canbus module, tyre data through a bound TmpsFeature, and positions through the shadow
 * LocationManager, and the asserts read what the Backend recorded per namespace and event. Time
 * moves by advancing the main looper, so the 1 s report tick and the 60 s retry run without real
 * waiting.
 */
package com.soldeno.remote.tablet

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import app.tasks.CameraSettingTask
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import com.soldeno.remote.tablet.core.RequiredPermissions
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.soldeno.remote.tablet.services.telemetry.CarCanbus
import com.soldeno.remote.tablet.services.telemetry.TpmsParser
import com.soldeno.remote.tablet.services.tracking.NavNotificationParser
import com.soldeno.remote.tablet.services.tracking.TrackSampler
import com.syt.tmps.TmpsFeature
import com.syu.ms.SyuToolkit
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend

/**
 * CAN and tyre telemetry on /telemetry and the car's track and navigation on /tracking from a paired
 * start, and the tracking helpers' rules.
 */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * Created fresh in start and closed in stop, so each test sees only its own recorded events.
     */
    private lateinit var backend: Backend
    /**
     * JUnit makes a new test instance for each test method, so the toolkit and its readings never
     * carry over between tests.
     */
    private val syu = SyuToolkit()
    private val tpms = TmpsFeature()

    @Before
    fun start() {
        TestSupport.reset()
        backend = Backend()
        // Set before any service starts so the app's sockets reach the local Backend; stop clears
        // it again.
        System.setProperty("soldeno.server", backend.url)
        // Grants every permission RequiredPermissions.runtime() lists, so permission checks pass
        // from the start.
        shadowOf(app).grantPermissions(*RequiredPermissions.runtime().toTypedArray())
        // Robolectric then hands syu back as the binder when the app binds the toolkit intent
        // addressed to this component.
        bind(Intent("com.syu.ms.toolkit"), ComponentName("com.syu.ms", "app.ToolkitService"), syu)
        // The Backend's paired set below holds the same deviceId that paired() stores in the
        // preferences.
        paired()
        backend.paired += "phone-1"
    }

    @After
    fun stop() {
        // Reset again at the end, so whatever the next test class does starts without this test's
        // sockets or singletons.
        TestSupport.reset()
        backend.close()
        System.clearProperty("soldeno.server")
    }

    /** Binds [binder] for the app's intent to [component]. */
    private fun bind(intent: Intent, component: ComponentName, binder: android.os.IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(component), component, binder)

    /**
     * Pushes one single-value update for [id] into the canbus module, the way the car's readings
     * arrive.
     */
    private fun can(id: Int, value: Int) = syu.module(CarCanbus.CANBUS_MODULE).update(id, intArrayOf(value))

    /** A TmpsBean as CarTpms decodes it: per tyre 9 ints, kPa, °C, alert. */
    private fun tyres(kpa: Int, alertAt: Int = -1) = IntArray(36).also {
        // Four tyres of 9 ints each fill the 36 slots: slot 9i is kPa, 9i+1 the temperature (30),
        // 9i+2 the alert flag. With alertAt = 1 only slot 11 is 1; the default -1 matches no tyre.
        for (i in 0..3) { it[9 * i] = kpa; it[9 * i + 1] = 30; it[9 * i + 2] = if (i == alertAt) 1 else 0 }
    }

    /** The core service's start for a paired tablet, up to the /telemetry authenticate. */
    private fun startPaired() {
        // Flags 0 and startId 1, as a first system start would pass them.
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        waitFor(what = "/telemetry authenticate") { backend.events("/telemetry", "authenticate").isNotEmpty() }
    }

    /**
     * Every vehicle_telemetry payload so far, in the order the Backend received them.
     */
    private fun reports() = backend.events("/telemetry", "vehicle_telemetry").map { it.data as Map<*, *> }

    /** Runs the reporter's 1 s tick until [n] reports arrived. */
    private fun untilReports(n: Int) = waitFor(what = "$n reports") { advance(1_000); reports().size >= n }

    @Test
    fun canAndTyresAreReportedWhenThePolicySaysSo() {
        // With the com.syt.tmps package installed and its TmpsService bound to tpms, tyre readings
        // reach the report; the test without them gets four nulls.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.syt.tmps" })
        bind(Intent(), ComponentName("com.syt.tmps", "com.syt.tmps.TmpsService"), tpms)
        // The tyre, battery, speed and gear values are all in place before the service starts, so
        // the first report already carries them.
        tpms.update(tyres(230))
        can(CarCanbus.ID_BATTERY, 80)
        can(CarCanbus.ID_SPEED_KMH, 42)
        can(CarCanbus.ID_GEAR, 3)
        startPaired()
        // Only the length of the tabletKey is checked: 64 characters.
        assertEquals(64, (backend.events("/telemetry", "authenticate")[0].data as Map<*, *>)["tabletKey"].toString().length)
        untilReports(1)
        val first = reports()[0]
        // Gear value 3 is reported as "D".
        assertEquals(listOf(80, 42, "D"), listOf(first["battery"], first["kmh"], first["gear"]))
        // 230 kPa becomes 2.3 bar, the 30 stays as celsius, and no tyre has an alert.
        assertEquals(List(4) { mapOf("bar" to 2.3, "celsius" to 30, "alert" to false) }, first["tires"])

        tpms.update(tyres(230, alertAt = 1)) // a tyre alert is sent at the next tick
        untilReports(2)
        assertEquals(true, ((reports()[1]["tires"] as List<*>)[1] as Map<*, *>)["alert"])
        // Ten seconds of ticks with no reading changed; the sleep gives the socket threads time to
        // deliver anything that was sent.
        advance(10_000) // nothing changed: nothing sent
        Thread.sleep(300)
        assertEquals(2, reports().size)
    }

    @Test
    fun withoutCanSpeedTheGpsSpeedIsSent() {
        // Only the battery comes from CAN here, so any kmh must come from location.
        can(CarCanbus.ID_BATTERY, 80)
        startPaired()
        untilReports(1)
        assertFalse(reports()[0].containsKey("kmh")) // no GPS fix either
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // 10 m/s is 36 km/h (10 × 3.6), the kmh the next report carries.
            latitude = 10.77; longitude = 106.70; time = System.currentTimeMillis(); speed = 10f
        })
        untilReports(2)
        assertEquals(36, reports()[1]["kmh"])
    }

    @Test
    fun withoutTpmsServiceReportsGoOnWithoutTyres() {
        can(CarCanbus.ID_BATTERY, 80)
        can(CarCanbus.ID_SPEED_KMH, 42)
        startPaired()
        untilReports(1)
        // Without the tyre service the tires list keeps four nulls, one per tyre.
        assertEquals(listOf(null, null, null, null), reports()[0]["tires"])
        // A changed speed is enough for the next tick to send a report.
        can(CarCanbus.ID_SPEED_KMH, 50)
        untilReports(2)
        assertEquals(50, reports()[1]["kmh"])
    }

    @Test
    fun screenOffAndOnAreSleepAndWake() {
        can(CarCanbus.ID_BATTERY, 80)
        startPaired()
        untilReports(1) // authenticated
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The size must be exactly 1: one screen-off broadcast gives one head_unit_sleep.
        waitFor(what = "sleep") { backend.events("/telemetry", "head_unit_sleep").size == 1 }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor(what = "wake") { backend.events("/telemetry", "head_unit_wake").size == 1 }
    }

    /** Screen off until /tracking passes it on: the reporter is authenticated. */
    private fun trackingAccepted() = waitFor(what = "/tracking accepted") {
        // The broadcast is repeated on every poll, because /tracking only records a
        // head_unit_sleep once its reporter is authenticated; the extra broadcasts also reach
        // /telemetry.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        backend.events("/tracking", "head_unit_sleep").isNotEmpty()
    }

    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * Taken when the test instance is built; every sample time below is t0 + sec × 1000.
     */
    private val t0 = System.currentTimeMillis()

    /** A GPS fix [sec] s into the drive, [north] and [east] metres from the start. */
    private fun fix(sec: Long, north: Double, kmh: Float, east: Double = 0.0, bearing: Float = 0f, acc: Float = 5f) =
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // 111 195 m per degree of latitude; 109 500 m per degree of longitude is that figure
            // times cos 10°, about 0.985, at latitude 10.
            latitude = 10.0 + north / 111_195.0; longitude = 106.0 + east / 109_500.0
            // The elapsed-time clock carries the same seconds as the wall time.
            time = t0 + sec * 1000; elapsedRealtimeNanos = sec * 1_000_000_000
            // Location speed is in m/s: 36 km/h gives 10 m/s.
            accuracy = acc; speed = kmh / 3.6f; this.bearing = bearing
        })

    /**
     * The track_point payloads on /tracking, in arrival order.
     */
    private fun points() = backend.events("/tracking", "track_point").map { it.data as Map<*, *> }

    @Test
    fun aDriveReachesTrackingAsTheSamplerPicksIt() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startPaired()
        trackingAccepted()
        fix(0, 0.0, 0f) // standing
        fix(1, 100.0, 30f, acc = 80f) // noisy: nothing
        fix(2, 10.0, 20f) // started
        fix(3, 20.0, 36f) // 10 m: thinned
        fix(4, 30.0, 36f)
        fix(5, 35.0, 36f, east = 5.0, bearing = 45f) // turning
        CameraSettingTask(true, 1).run() // LIVE: 4 m is enough
        fix(6, 39.0, 15f, east = 5.0, bearing = 45f)
        fix(7, 39.0, 0f, east = 5.0, bearing = 45f)
        fix(66, 39.0, 0f, east = 5.0, bearing = 45f) // still 61 s: stopped
        waitFor(what = "stopped") { points().lastOrNull()?.get("stopped") == true }
        // Kept samples are at 2 (start), 4 (20 m from 2), 5 (the turn), 6 (4 m, live) and 66 (the
        // stop); 0 is standing, 1 is too inaccurate at 80 m, 3 is only 10 m on and 7 repeats the
        // position.
        assertEquals(listOf(2, 4, 5, 6, 66).map { t0 + it * 1000 }, points().map { it["t"] })
        assertEquals(listOf(true, false, false, false, false), points().map { it["started"] })
        assertEquals(listOf(false, false, false, false, true), points().map { it["stopped"] })
        // The point from t = 4 s carries its latitude as given: 30 m north of the start.
        assertEquals(10.0 + 30.0 / 111_195.0, points()[1]["lat"] as Double, 1e-9)
    }

    @Test
    fun mapsNavigationReachesTracking() {
        startPaired()
        trackingAccepted()
        // Built through Robolectric and called directly; the system never delivers these
        // notifications itself.
        val listener = Robolectric.buildService(MediaNotificationListenerService::class.java).create().get()
        // Posts a notification from the maps package whose title is the turn distance, whose text
        // is the instruction and whose sub text is [sub].
        fun maps(sub: String) = listener.onNotificationPosted(StatusBarNotification(NavNotificationParser.GOOGLE_MAPS,
            NavNotificationParser.GOOGLE_MAPS, 1, null, Process.myUid(), 0, 0, Notification.Builder(app, "nav")
                .setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle("200 m")
                .setContentText("Rẽ phải vào đường Phú Diễn").setSubText(sub).build(),
            UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis()))
        maps("19 phút · 10,4 km · 11:33 SA")
        maps("19 phút · 11:33 SA") // no distance: nothing
        maps("18 phút · 9,8 km · 11:33 SA")
        // At least two, because the middle notification without a distance sends nothing.
        waitFor(what = "nav_info") { backend.events("/tracking", "nav_info").size >= 2 }
        val nav = backend.events("/tracking", "nav_info").map { it.data as Map<*, *> }
        // "19 phút" gives 19 × 60 = 1140 s, and the decimal comma in "10,4 km" gives 10.4.
        assertEquals(listOf(1140, 10.4, "200 m", "Rẽ phải vào đường Phú Diễn"),
            listOf("remainingSec", "remainingKm", "turnDistance", "instruction").map { nav[0][it] })
        // The eta is compared by local hour and minute, so the assert holds in the JVM's default
        // time zone.
        val eta = java.util.Calendar.getInstance().apply { timeInMillis = (nav[0]["eta"] as Number).toLong() }
        assertEquals(11 to 33, eta.get(java.util.Calendar.HOUR_OF_DAY) to eta.get(java.util.Calendar.MINUTE))
        assertEquals(listOf(1080, 9.8), listOf(nav[1]["remainingSec"], nav[1]["remainingKm"]))
    }

    @Test
    fun nothingReachesTrackingUntilItIsAccepted() {
        // The first /tracking authenticate is refused, so the reporter's second attempt is the one
        // accepted.
        backend.refuseAuth("/tracking", 1)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startPaired()
        waitFor(what = "/tracking authenticate") { backend.events("/tracking", "authenticate").isNotEmpty() }
        fix(0, 0.0, 0f)
        fix(1, 10.0, 20f) // started, while refused: not sent
        // the refused reporter tries again 60 s later
        waitFor(what = "retry") { advance(5_000); backend.events("/tracking", "authenticate").size == 2 }
        trackingAccepted()
        fix(2, 30.0, 36f)
        waitFor(what = "track_point") { points().isNotEmpty() }
        // Only the sample at 2 s arrives, and with started false: the start seen at 1 s while
        // refused is not sent later.
        assertEquals(listOf(t0 + 2_000, false), listOf(points().single()["t"], points().single()["started"]))
    }

    @Test
    fun tpmsFrameGivesBarAndCelsius() {
        val info = TpmsParser.parse("\$10030265#") as TpmsParser.Frame.TireInfo // tyre 1, 23 psi, 25 °C
        assertEquals(1 to 25, info.position to info.tire.celsius)
        // 23 psi / 14.5 ≈ 1.59 bar, checked to within 0.01.
        assertEquals(23 / 14.5f, info.tire.bar, 0.01f) // 1.59 bar
    }

    @Test
    fun trackSamplerStartsThinsAndStops() {
        val s = TrackSampler()
        // [north] metres north of a fixed point, [sec] seconds in
        fun fix(sec: Long, north: Double, kmh: Float) = TrackSampler.Fix(1_000 + sec * 1000, 10.0 + north / 111_195.0, 106.0, 5f, kmh, null)
        assertEquals(TrackSampler.Out.NONE, s.offer(fix(0, 0.0, 0f))) // still: anchor only
        assertTrue(s.offer(fix(1, 1.0, 10f)).started) // 8 km/h or more starts
        // The sampler has started at 1 m, so this point is only 9 m on.
        assertNull(s.offer(fix(2, 10.0, 30f)).point) // 9 m, 1 s: thinned
        assertNotNull(s.offer(fix(3, 20.0, 30f)).point) // 19 m: kept
        s.live = true
        assertNotNull(s.offer(fix(4, 24.0, 15f)).point) // live: 4 m kept
        // Being 29 m from the old anchor, more than 25 m, moves the anchor here and restarts the
        // stop clock at 10 s.
        assertFalse(s.offer(fix(10, 30.0, 0f)).stopped) // 29 m from the anchor: it moves here
        // 59 s after the new anchor: not yet stopped.
        assertFalse(s.offer(fix(69, 30.0, 0f)).stopped)
        assertTrue(s.offer(fix(70, 30.0, 0f)).stopped) // 60 s within 25 m under 3 km/h
        // Once stopped, the sampler is no longer moving.
        assertFalse(s.moving)
    }

    @Test
    fun navNotificationGivesDistanceStepAndEta() {
        // A fixed zone makes the clock arithmetic independent of the host's zone; now is 11:00
        // local.
        val tz = TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
        val now = java.time.ZonedDateTime.of(2026, 12, 16, 11, 0, 0, 0, tz.toZoneId()).toInstant().toEpochMilli()
        val nav = NavNotificationParser.parse("200 m", "Rẽ phải vào đường Phú Diễn", "19 phút · 10,4 km · 11:33 SA", now, tz)!!
        assertEquals("200 m" to "Rẽ phải vào đường Phú Diễn", nav.turnDistance to nav.instruction)
        assertEquals(19 * 60L, nav.remainingSec)
        assertEquals(10.4, nav.remainingKm, 1e-9)
        // 11:33 is 33 minutes after 11:00.
        assertEquals(now + 33 * 60_000L, nav.eta)
        // no clock: now + time left; a clock over 30 min past is tomorrow; 12 SA is midnight
        assertEquals(now + 3_900_000L, NavNotificationParser.parse(null, null, "1 giờ 5 phút · 800 m", now, tz)!!.eta)
        // 10:00 AM is an hour before 11:00, over 30 min past, so it is the next day's 10:00: 23 h
        // ahead.
        assertEquals(now + 23 * 3_600_000L, NavNotificationParser.parse(null, null, "5 min · 2 km · 10:00 AM", now, tz)!!.eta)
        // 12:00 SA is 00:00, 11 h past, so the next midnight is 13 h ahead.
        assertEquals(now + 13 * 3_600_000L, NavNotificationParser.parse(null, null, "5 min · 2 km · 12:00 SA", now, tz)!!.eta)
        assertNull(NavNotificationParser.parse(null, null, "19 phút · 11:33 SA", now, tz)) // no distance
    }
}
