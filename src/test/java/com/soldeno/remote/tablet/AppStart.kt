/*
 * Launches MainActivity under Robolectric while a LicenseServer runs, and saves the screens it
 * shows as PNG files. The compose clock is driven by hand at first, so the first picture is taken
 * at a known moment, and is then left to run freely until the activation screen's text shows up.
 */
package com.soldeno.remote.tablet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.LicenseServer

/**
 * The start: MainActivity under Robolectric with the licence-server stand-in running; each screen
 * it shows is saved as target/screens/<n>-<screen>.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The server url is put in the soldeno.server property before the activity starts, and the
        // server closes when the test ends.
        LicenseServer().use { server ->
            System.setProperty("soldeno.server", server.url)
            // With auto-advance off, nothing animated or delayed happens until advanceTimeBy is
            // called.
            compose.mainClock.autoAdvance = false
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                var n = 0
                var last: LicenseScreen? = null
                // Draws the window's decor view into a bitmap of its own size; n is incremented
                // before use, so the first file is 1-<screen>.png, and last keeps the screen of
                // the latest picture.
                fun shot() = scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val out = File("target/screens/${++n}-${activity.screen.value}.png").apply { parentFile!!.mkdirs() }
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    last = activity.screen.value
                    println("screen ${activity.screen.value} -> ${out.absolutePath}")
                }
                compose.mainClock.advanceTimeBy(1_600)
                shot()
                compose.mainClock.advanceTimeBy(1_600)
                compose.mainClock.autoAdvance = true
                // After auto-advance is turned back on, this waits up to 10 s for any node with
                // that text, then takes the second picture.
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mã kích hoạt")).fetchSemanticsNodes().isNotEmpty() }
                shot()
                // The count of requests the server received is printed together with the last
                // screen captured.
                println("started: ${server.received.size} licence requests, last screen $last")
            }
        }
    }
}
