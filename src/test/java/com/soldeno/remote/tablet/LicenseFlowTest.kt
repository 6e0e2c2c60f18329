/*
 * Drives MainActivity under Robolectric through its licence screens while a local LicenseServer
 * records every request, and checks both what the screens show and which paths and bodies reach
 * the server. Each test starts a fresh server and sets the "soldeno.server" system property to its
 * url before launching, so the activity must be launched after startServer has run. Text is
 * entered by clicking clickable key nodes, not by typing into a field. Some tests call the
 * activity's numbered handlers directly to reach a screen. The "soldeno_prefs" SharedPreferences
 * carry the stored licence token between the app and the assertions.
 */
package com.soldeno.remote.tablet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soldeno.remote.tablet.core.LicenseItem
import com.soldeno.remote.tablet.core.PairingHelper
import com.soldeno.remote.tablet.core.RequiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import standin.LicenseServer

/** The start and the licence screens, run through MainActivity against the licence-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class LicenseFlowTest {
    /**
     * An empty rule launches nothing itself: each test launches the activity through
     * ActivityScenario, and the rule only finds and drives its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: LicenseServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so every read fetches the preferences again and sees what the app wrote since the
     * last look.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // A new server per test means each test's received list starts empty, which several tests
        // assert.
        server = LicenseServer()
        System.setProperty("soldeno.server", server.url)
    }

    @After
    fun stop() {
        // A test that fails before launch leaves the scenario unset, so it is only closed when it
        // exists.
        if (::scenario.isInitialized) scenario.close()
        // Wrapped because unreachableServerKeepsStoredLicenceAndGoesOn closes the server itself
        // before this runs.
        runCatching { server.close() }
        System.clearProperty("soldeno.server")
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 10 s for any node whose text contains the given text, so a longer message
     * that includes it also matches.
     */
    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Types each character by clicking the clickable node labelled with it. For "AB12" that is
     * four clicks on the A, B, 1 and 2 keys, and a missing key fails the lookup.
     */
    private fun type(keys: String) = keys.forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }

    private fun onActivity(block: (MainActivity) -> Unit) = scenario.onActivity(block)

    @Test
    fun startShowsSplashThenLicenceEntry() {
        // With the clock paused, the first screen's text stays up until the test moves the clock
        // itself.
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithText("Đang mở Rovana…").assertExists()
        // This test needs 3.1 s on the paused clock before the licence entry replaces the first
        // screen.
        compose.mainClock.advanceTimeBy(3_100)
        compose.waitForText("Mã kích hoạt")
        // No token is stored, so reaching the entry screen must not have contacted the server.
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun licenceEntryChecksLengthThenShowsServerRefusal() {
        launch()
        compose.waitForText("Mã kích hoạt")
        // Four characters are shown as typed, but the activate button stays disabled and nothing
        // is sent.
        type("AB12")
        compose.onNodeWithText("AB12").assertExists()
        compose.onNode(hasText("Kích hoạt") and hasClickAction()).assertIsNotEnabled()
        assertTrue(server.received.isEmpty())

        // Eight more make twelve. The field shows them in groups of four joined by dashes, and
        // activation becomes possible.
        type("CD34EF56")
        compose.onNodeWithText("AB12-CD34-EF56").assertExists()
        compose.onNode(hasText("Kích hoạt") and hasClickAction()).performClick()
        compose.waitForText(LicenseServer.REFUSAL)
        assertEquals(listOf("/api/license/activate/quick"), server.paths())
        // The body is matched as raw JSON text, so the code must reach the server with its dashes.
        assertTrue(server.received[0].body.contains("\"licenseCode\":\"AB12-CD34-EF56\""))
    }

    @Test
    fun forgotLicenceChecksEmailThenShowsServerRefusalAndGoesBack() {
        launch()
        compose.waitForText("Quên license?")
        compose.onNodeWithText("Quên license?").performClick()
        compose.waitForText("Nhập email của bạn")
        // "a@b" has no dot after the at sign. The screen rejects it with a format message before
        // any request is made.
        type("a@b")
        compose.onNode(hasText("Lấy lại") and hasClickAction()).performClick()
        compose.waitForText("Email không đúng định dạng.")
        assertTrue(server.received.isEmpty())

        type(".vn")
        compose.onNode(hasText("Lấy lại") and hasClickAction()).performClick()
        compose.waitForText(LicenseServer.REFUSAL)
        assertEquals("/api/license/forgot", server.received.single().path)
        assertTrue(server.received.single().body.contains("a@b.vn"))

        compose.onNodeWithText("Quay lại").performClick()
        compose.waitForText("Mã kích hoạt")
    }

    @Test
    fun storedLicenceRefusedByServerIsRemoved() {
        prefs.edit().putString("license_token", "stored-token").commit()
        // The stored token is only checked against the server when the shadow network reports
        // internet access.
        online()
        launch()
        compose.waitForText("Mã kích hoạt")
        assertEquals(listOf("/api/license/verify"), server.paths())
        // After the server refuses the verify call, the app deletes the stored token and falls
        // back to licence entry.
        assertNull(prefs.getString("license_token", null))
    }

    @Test
    fun verifyCodeScreenSendsCodeAndShowsRefusalThenBackToEntry() {
        launch()
        compose.waitForText("Mã kích hoạt")
        // Handler 0 is called with a code and an email, and the test then expects the verification
        // screen to name that email.
        onActivity { LicenseResultHandler(it, 0)("AB12-CD34-EF56", "driver@mail.vn") }
        compose.waitForText("Mã xác thực đã gửi tới driver@mail.vn")
        type("123456")
        compose.onNode(hasText("Xác nhận") and hasClickAction()).performClick()
        compose.waitForText(LicenseServer.REFUSAL)
        assertEquals("/api/license/activate/verify", server.received.single().path)
        assertTrue(server.received.single().body.contains("\"code\":\"123456\""))

        compose.onNodeWithText("Quay lại").performClick()
        compose.waitForText("Mã kích hoạt")
    }

    @Test
    fun licenceListActivationShowsRefusalThenBack() {
        launch()
        compose.waitForText("Mã kích hoạt")
        val item = LicenseItem("WXYZ-1234-ABCD", "2099-01-01T00:00:00Z", "ACTIVE", true)
        onActivity {
            // The email given to callback 2 is the one the later activate call carries, as the
            // body check below shows.
            LicenseCallback(it, 2)("driver@mail.vn")
            LicenseResultHandler(it, 1)(listOf(item), null)
        }
        compose.waitForText("WXYZ-1234-ABCD")
        compose.onNode(hasText("Kích hoạt") and hasClickAction()).performClick()
        compose.waitForText(LicenseServer.REFUSAL)
        assertEquals("/api/license/activate", server.received.single().path)
        assertTrue(server.received.single().body.contains("driver@mail.vn"))
        // After the refusal, the activity holds no update info.
        onActivity { assertNull(it.updateInfo.value) }

        compose.onNodeWithText("Quay lại").performClick()
        compose.waitForText("Mã kích hoạt")
    }

    @Test
    fun unreachableServerKeepsStoredLicenceAndGoesOn() {
        prefs.edit().putString("license_token", "stored-token").commit()
        online()
        // Closing the server before launch makes the verify call fail to connect, unlike the
        // refusal in storedLicenceRefusedByServerIsRemoved. The token is kept and the app goes on
        // to the first permission step.
        server.close()
        launch()
        compose.waitForText("Bước 1/3")
        assertEquals("stored-token", prefs.getString("license_token", null))
        // notifications and location allowed in the settings, the camera not: back, the step names the camera only
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Every permission from RequiredPermissions.runtime() except CAMERA is granted.
        shadowOf(app).grantPermissions(*(RequiredPermissions.runtime() - android.Manifest.permission.CAMERA).toTypedArray())
        // Stepping back to STARTED and then to RESUMED replays a return to the activity. That is
        // when the step list is checked again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Cho phép máy ảnh")
    }

    @Test
    fun acceptedLicenceIsStoredThenPermissionStepsLeadToConnected() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // All runtime permissions, overlay drawing and a stored pairing are set up front, so after
        // the licence only the notification step remains before Connected.
        shadowOf(app).grantPermissions(*RequiredPermissions.runtime().toTypedArray())
        ShadowSettings.setCanDrawOverlays(true)
        PairingHelper.savePairingInfo(app, "phone-1", "20261216033100")
        launch()
        compose.waitForText("Mã kích hoạt")
        // Passing a token to callback 1 makes the app store it and move on.
        onActivity { LicenseCallback(it, 1)("server-token") }
        compose.waitForText("Cho phép đọc thông báo")
        assertEquals("server-token", prefs.getString("license_token", null))
        compose.onNodeWithText("Để sau").performClick()
        // At each poll the screen state is read on the main thread through onActivity, because it
        // lives in the activity.
        compose.waitUntil(5_000) { var s: LicenseScreen? = null; onActivity { s = it.screen.value }; s == LicenseScreen.Connected }
        // Choosing later on the notification step is recorded in this preference. SessionTest sets
        // the same preference directly.
        assertTrue(prefs.getBoolean("notificationPermissionSkipped", false))
    }

    @Test
    fun backFromCodeScreenFollowsTheFlowItCameFrom() {
        launch()
        compose.waitForText("Mã kích hoạt")
        onActivity {
            // After callback 2 with an email, back action 1 leads to LicenseForgot. After handler
            // 0, with sessionActive set, the same action leads to LicenseList, so the back target
            // depends on that flag.
            LicenseCallback(it, 2)("driver@mail.vn")
            ActivityAction(it, 1)()
            assertEquals(LicenseScreen.LicenseForgot, it.screen.value)
            LicenseResultHandler(it, 0)("AB12-CD34-EF56", "driver@mail.vn")
            it.sessionActive = true
            ActivityAction(it, 1)()
            assertEquals(LicenseScreen.LicenseList, it.screen.value)
        }
    }

    private fun online() {
        // Gives the shadow ConnectivityManager's active network the INTERNET capability. The
        // stored-licence tests need this before launch.
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
