/*
 * Tests AutoUpdateService against an UpdateServer served from the Backend's address. Each test
 * builds the service through Robolectric, moves time with advance or the main looper's idleFor,
 * and reads the foreground notification text, the APK files in filesDir, the package installer's
 * sessions and the checks UpdateServer recorded. The asserts pin the timing: the first check falls
 * between 9.5 s and 10.5 s after start, a check that fails or finds no network is retried 30 s
 * later, and an up-to-date result waits 30 min. A newer version ends with one installer session
 * and the service stopping itself; any other outcome leaves no APK behind.
 */
package com.soldeno.remote.tablet

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.online
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend
import standin.LicenseServer
import standin.UpdateServer

/** The self-update service against the update stand-in on the backend's address. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Created in start and closed in stop.
     */
    private lateinit var backend: Backend
    /**
     * Built on the Backend, so version checks and downloads go to the same address as the property
     * below.
     */
    private lateinit var updates: UpdateServer
    /**
     * Read through the current application on each access.
     */
    private val installer get() = app.packageManager.packageInstaller

    @Before
    fun start() {
        TestSupport.reset()
        backend = Backend()
        updates = UpdateServer(backend)
        System.setProperty("soldeno.server", backend.url)
    }

    @After
    fun stop() {
        TestSupport.reset()
        backend.close()
        System.clearProperty("soldeno.server")
    }

    /** The service as the system starts it with [intent]. */
    private fun service(intent: Intent = Intent(app, AutoUpdateService::class.java)) =
        Robolectric.buildService(AutoUpdateService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * The EXTRA_TEXT of the last foreground notification, which the tests use as the service's
     * visible state.
     */
    private fun AutoUpdateService.text() = shadowOf(this).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    /**
     * Only files with the update's name prefix count.
     */
    private fun apks() = app.filesDir.listFiles()!!.filter { it.name.startsWith("soldeno_remote_car_") }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        online()
        File(app.filesDir, "soldeno_remote_car_20200101_0000.apk").writeText("old") // removed at start
        // 3000 bytes of a repeating 0 to 255 pattern, so a wrong offset or truncation shows in the
        // compare.
        val bytes = ByteArray(3000) { it.toByte() }
        updates.offer("1.0.1", bytes)
        val s = service()
        // No check by 9.5 s, one by 10.5 s.
        advance(9_500)
        assertTrue(updates.checks.isEmpty())
        advance(1_000)
        waitFor(what = "installed") { shadowOf(s).isStoppedBySelf }
        assertEquals("Tìm thấy bản mới 1.0.1, đang cập nhật...", s.text())
        // The download is saved as the prefix, 8 digits, an underscore, 4 digits and .apk.
        assertTrue(apks().single().name.matches(Regex("soldeno_remote_car_\\d{8}_\\d{4}\\.apk")))
        assertArrayEquals(bytes, apks().single().readBytes())

        // the session was committed: its status comes back to the service
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId)
        // Marking the session succeeded starts the status intent the service gave the installer.
        val status = shadowOf(app).nextStartedService
        assertEquals(AutoUpdateService.ACTION_INSTALL_STATUS, status.action)
        // a confirmation the installer asks for is shown
        service(status.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        // The confirmation intent from the installer's status is started as an activity.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun sameVersionRechecksLicenceAndWaitsHalfAnHour() {
        online()
        paired()
        // paired() also stores a licence token, so the check goes on to a licence verification,
        // which is refused.
        val s = service()
        advance(10_500)
        waitFor(what = "licence refusal") { s.text() == LicenseServer.REFUSAL }
        assertEquals(listOf("/api/license/verify"), backend.licence.paths())
        // 29 more minutes of looper time bring no second check; the sleep lets any background
        // thread act first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        Thread.sleep(300)
        assertEquals(1, updates.checks.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // The thirtieth minute brings the next check.
        waitFor(what = "next check") { updates.checks.size == 2 }
        // The version offered equals the installed one, so nothing is downloaded.
        assertTrue(apks().isEmpty())
    }

    @Test
    fun updateRequestOnPairingRunsOneCheckAtOnce() {
        online()
        paired()
        backend.paired += "phone-1"
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        // tablet_join on /pairing shows the core service is connected and paired.
        waitFor(what = "tablet_join") { backend.events("/pairing", "tablet_join").isNotEmpty() }
        backend.emit("/pairing", "app_message", mapOf("type" to "hello"))
        updates.requestCheck()
        waitFor(what = "service start") { shadowOf(app).peekNextStartedService() != null }
        Thread.sleep(300)
        // generateSequence stops at the first null, so this drains every started service and keeps
        // only the update service's starts.
        val started = generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == AutoUpdateService::class.java.name }.toList()
        assertEquals(listOf(AutoUpdateService.ACTION_CHECK_ONCE), started.map { it.action }) // "hello": only logged

        // Runs the service with the intent the app started it with.
        val s = service(started[0])
        waitFor(what = "one check") { s.text() == "Ứng dụng đang ở phiên bản mới nhất" }
        // The check-once action leads to exactly one check.
        assertEquals(1, updates.checks.size)
    }

    @Test
    fun offlineRetriesAndFailedDownloadInstallsNothing() {
        // Offered with no file, so the download fails.
        updates.offer("1.0.1", null) // a version whose file is not served
        val s = service()
        advance(10_500)
        // Checked offline, the service shows the no-internet text instead of checking.
        assertEquals("Không có internet, đợi kết nối lại...", s.text())
        online()
        // Thirty seconds after going online, the one check runs, the download fails and the
        // service stops itself.
        advance(30_000)
        waitFor(what = "loop ended") { shadowOf(s).isStoppedBySelf }
        assertEquals(1, updates.checks.size)
        assertTrue(installer.allSessions.isEmpty())
        assertTrue(apks().isEmpty())
    }

    @Test
    fun unreachableServerIsRetriedAfterHalfAMinute() {
        online()
        updates.offer("1.0.1", ByteArray(3000))
        // The OS picks a free port and use{} closes it at once, so the check finds no server at
        // that address.
        System.setProperty("soldeno.server", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        val s = service()
        advance(10_500)
        waitFor(what = "error") { s.text() == "Lỗi khi kiểm tra cập nhật, sẽ thử lại sau" }
        // Restored before the retry, which then reaches the Backend.
        System.setProperty("soldeno.server", backend.url)
        advance(29_000)
        // No check for 29 s after the error, then one at 30 s.
        assertTrue(updates.checks.isEmpty())
        advance(1_000)
        waitFor(what = "installed") { shadowOf(s).isStoppedBySelf }
        assertEquals("Tìm thấy bản mới 1.0.1, đang cập nhật...", s.text())
    }
}
