/*
 * Shared helpers for the Robolectric session tests: clearing static state between tests, driving
 * the main looper and arranging pairing and network. reset first disconnects any live sockets of
 * the previous test and closes the hub's socket, then uses reflection to set each listed static
 * field to null or false, then clears the telemetry and tracking objects' fields, disconnecting
 * any socket held there. waitFor polls a condition in real time while idling the main looper;
 * advance moves the looper's clock in steps of at most 500 ms with short sleeps, so replies from
 * background socket threads can be posted between steps.
 */
package com.soldeno.remote.tablet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.socket.SocketManager
import app.talrero.TalreRoController
import com.soldeno.remote.tablet.services.tracking.TrackSampler
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the session tests share: the app's static singletons reset, and waits that run the main looper. */
object TestSupport {
    /**
     * Looked up on each access, so it is always the current test's application.
     */
    val app: android.app.Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The preferences file paired() writes the pairing into.
     */
    val prefs get() = app.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)

    /** Singletons that outlive a test: (class, static field). */
    private val singletons = listOf(
        "app.socket.SocketManager" to "instance",
        "app.socket.SocketService" to "instance",
        "app.command.CommandHandler" to "instance",
        "app.camera.CameraStreamer" to "instance",
        "app.camera2.CameraSettingsService" to "instance",
        "app.camera2.CameraStreamer" to "instance",
        "app.camera2.PlaybackCamera" to "instance",
        "app.obralin.ExtraCameraStreamer" to "instance",
        "com.huiying.cameramjpeg.UvcCamera" to "sInstance",
        "com.soldeno.remote.tablet.services.location.LocationService" to "INSTANCE",
        "com.soldeno.remote.tablet.services.webrtc.WebRTCCameraService" to "INSTANCE",
        "com.soldeno.remote.tablet.services.library.A6LibraryService" to "INSTANCE",
        "com.soldeno.remote.tablet.services.media.MediaNotificationListenerService" to "activeService",
        "com.soldeno.remote.tablet.services.media.MediaControlService" to "INSTANCE",
        "com.soldeno.remote.tablet.services.media.CarVolume" to "syu",
        "com.soldeno.remote.tablet.services.media.CarVolume" to "volumeBeforeMute",
        "app.media.SoundClient" to "module",
        "app.media.SoundClient" to "bound",
        "app.media.SoundClient" to "currentVolume",
        "app.media.SoundClient" to "savedVolume",
        "app.talrero.TalreRoController" to "instance",
        "app.camera2.PreviewController" to "instance",
        "app.vision.VisionCoordinator" to "instance",
        "com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor" to "instance",
        "com.soldeno.remote.tablet.services.library.LibraryService" to "INSTANCE",
        "com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter" to "holdsCvbs",
    )

    /** Closes the last test's sockets and forgets every singleton. */
    fun reset() {
        // Listeners come off before the disconnect, so the old sockets' handlers do not run
        // against the next test.
        SocketManager.instance?.let { sm ->
            sm.sessionActive = false
            listOf(sm.pairingSocket, sm.controlSocket, sm.cameraSocket, sm.mediaSocket, sm.mapSocket).forEach {
                it?.off()
                it?.disconnect()
            }
            // Cancelled so an old refresh cannot fire during a later test.
            sm.authRefreshTimer?.cancel()
        }
        TalreRoController.instance?.socket?.close() // frees the hub's socket name
        for ((cls, field) in singletons) {
            // A class that cannot be loaded is skipped, not an error.
            val c = runCatching { Class.forName(cls) }.getOrNull() ?: continue
            // The field is looked up on the class first, then on the class of its Companion.
            val f = runCatching { c.getDeclaredField(field) }.getOrNull()
                ?: runCatching { c.getDeclaredField("Companion").type.getDeclaredField(field) }.getOrNull() ?: continue
            f.isAccessible = true
            // A primitive boolean cannot take null, so it gets false; any failure to set the field
            // is swallowed.
            runCatching { f.set(null, if (f.type == java.lang.Boolean.TYPE) false else null) }
        }
        // the telemetry and tracking objects: socket closed, collectors unbound, readings forgotten
        val t = "com.soldeno.remote.tablet.services."
        // Each value is a space-separated list of field names; these lookups are not wrapped in
        // runCatching, so a missing class or field throws and fails the test.
        val state = mapOf("telemetry.TelemetryReporter" to "socket authOk deviceId tabletId context screenReceiver lastSent",
            "telemetry.CarCanbus" to "bound battery rangeKm speedKmh gear", "telemetry.CarTpms" to "connected tires",
            "tracking.TrackingReporter" to "socket authOk deviceId tabletId context screenReceiver locationListener sampler")
        for ((cls, fields) in state) for (name in fields.split(" ")) {
            val f = Class.forName(t + cls).getDeclaredField(name).apply { isAccessible = true }
            (f.get(null) as? io.socket.client.Socket)?.run { off(); disconnect() }
            f.set(null, when (f.type) {
                // Booleans become false, a List becomes four nulls (one per tyre), a TrackSampler
                // becomes a new one, and anything else null.
                Boolean::class.javaPrimitiveType -> false; List::class.java -> List(4) { null }
                TrackSampler::class.java -> TrackSampler(); else -> null
            })
        }
    }

    /** Runs the main looper until [condition] holds, for at most [ms]. */
    fun waitFor(ms: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
        // The deadline is wall-clock time, not looper time; the condition is checked after every
        // idle, and the 20 ms sleep lets other threads progress.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition that became true at the final moment
        // still passes; the message names [what].
        assertTrue("timed out waiting for $what", condition())
    }

    /** Advances the main looper's clock by [ms], letting the socket threads answer in between. */
    fun advance(ms: Long) {
        // advance(1_200) idles 500, 500 and then 200 ms; left may go below zero, which ends the
        // loop.
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(minOf(left, 500)))
            left -= 500
            Thread.sleep(30)
        }
    }

    /**
     * tabletId and deviceId go into the preferences as given; licence = false leaves out
     * license_token.
     */
    fun paired(deviceId: String = "phone-1", tabletId: String = "20261216033100", licence: Boolean = true) {
        prefs.edit().putBoolean("isPaired", true).putString("deviceId", deviceId).putString("tabletId", tabletId)
            .apply { if (licence) putString("license_token", "server-token") }.commit()
    }

    /**
     * Gives the active network the INTERNET capability, so the app sees a connection.
     */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
