/*
 * Tests the phone's /control and /map commands and the now-playing report on a Robolectric app
 * connected to a Backend. session() pairs the tablet, starts CameraForegroundService and waits
 * until both sockets are authenticated; command() and backend.emit then push events in, and checks
 * read the shadows of the audio, package and activity services, the logs, or the events Backend
 * recorded. The soldeno.server and soldeno.youtube properties point at the Backend's url for the
 * length of each test, and TestSupport.reset runs on both sides of it.
 */
package com.soldeno.remote.tablet

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import app.command.CommandHandler
import app.media.SoundClient
import app.socket.SocketManager
import com.soldeno.remote.tablet.TestSupport.advance
import com.soldeno.remote.tablet.TestSupport.app
import com.soldeno.remote.tablet.TestSupport.paired
import com.soldeno.remote.tablet.TestSupport.waitFor
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.syu.ms.SyuToolkit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTransportControls
import standin.Backend
import standin.YouTube

/** The phone's /control and /map commands and the now-playing report, run against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private lateinit var backend: Backend
    private lateinit var youtube: YouTube
    private val am get() = app.getSystemService(AudioManager::class.java)!!
    private val pm get() = shadowOf(app.packageManager)

    @Before
    fun start() {
        // Reset happens before the properties are set and again after the test, so each test
        // starts without state left by the one before.
        TestSupport.reset()
        backend = Backend()
        youtube = YouTube(backend)
        System.setProperty("soldeno.server", backend.url)
        System.setProperty("soldeno.youtube", backend.url)
    }

    @After
    fun stop() {
        TestSupport.reset()
        backend.close()
        System.clearProperty("soldeno.server")
        System.clearProperty("soldeno.youtube")
    }

    /** A paired tablet's core service, up to /control and /map accepted. */
    private fun session() {
        paired()
        backend.paired += "phone-1"
        Robolectric.buildService(CameraForegroundService::class.java).create().startCommand(0, 1)
        val sm = SocketManager.getInstance(app)
        // Both the /control and /map sockets must be authenticated before any command is sent.
        waitFor(what = "auth") { sm.controlAuthed && sm.mapAuthed }
    }

    private fun command(cmd: String, data: Map<String, Any>? = null) =
        backend.emit("/control", "command", mapOf("cmd" to cmd) + (data?.let { mapOf("data" to it) } ?: emptyMap()))

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    /**
     * nextStartedActivity removes the intent it returns, so each call only sees a launch that
     * happened after the previous call.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Registers an activity with a VIEW filter for the scheme, so intents using that scheme find a
     * handler and the launch takes place.
     */
    private fun handler(pkg: String, scheme: String) = ComponentName(pkg, "$pkg.Main").also {
        pm.addActivityIfNotPresent(it)
        pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    /**
     * Every media_info payload Backend has received on /control, in the order they arrived.
     */
    private val mediaInfo get() = backend.events("/control", "media_info").map { it.data as Map<*, *> }

    @Test
    fun controlCommandsPressMediaKeysAndMoveStreamVolume() {
        session()
        command("play")
        command("next")
        command("volume_set", mapOf("volume" to 60))
        // 60 % of a 15-step music stream comes to 9; volume_up then raises it by one step to 10.
        waitFor(what = "volume 60%") { am.getStreamVolume(AudioManager.STREAM_MUSIC) == 9 } // of 15
        // Play and next each produce a pair of key events, with action 0 first and action 1
        // second, giving four events in total.
        assertEquals(listOf(126 to 0, 126 to 1, 87 to 0, 87 to 1), shadowOf(am).dispatchedMediaKeyEvents.map { it.keyCode to it.action })
        command("volume_up")
        waitFor(what = "up") { am.getStreamVolume(AudioManager.STREAM_MUSIC) == 10 }
        command("mute", mapOf("muted" to true))
        // Mute sets the stream to 0 and unmute brings it back to 10, the level it had before
        // muting.
        waitFor(what = "muted") { am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 }
        command("mute", mapOf("muted" to false))
        waitFor(what = "unmuted") { am.getStreamVolume(AudioManager.STREAM_MUSIC) == 10 }
        command("eject")
        waitFor(what = "unknown logged") { logged("CommandHandlerService", "Unknown command: eject") }
        // The unknown eject command is only logged: it dispatches no key event and leaves the
        // volume unchanged.
        assertEquals(4, shadowOf(am).dispatchedMediaKeyEvents.size)
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun syuVolumeGoesToTheSoundModuleFromTheFirstCommand() {
        val cn = ComponentName("com.syu.ms", "app.ToolkitService")
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter("com.syu.ms.toolkit"))
        val toolkit = SyuToolkit()
        shadowOf(app).setComponentNameAndServiceForBindService(cn, toolkit)
        // Module 4 of the toolkit acts as the sound module; the 30 reported under id 2 is what
        // SoundClient reads as the current volume once bound.
        val sound = toolkit.module(4)
        sound.update(2, intArrayOf(30))
        session() // binds the toolkit at start-up
        waitFor(what = "bound") { SoundClient.currentVolume == 30 }
        command("volume_set", mapOf("volume" to 60))
        // Here volume_set is passed on as 60 directly, not mapped onto 15 steps as on the plain
        // audio stream.
        waitFor(what = "60") { SoundClient.currentVolume == 60 }
        command("volume_up")
        waitFor(what = "61") { SoundClient.currentVolume == 61 }
        command("mute", mapOf("muted" to true))
        // Muting stores the level before the mute (61) in savedVolume, and unmuting sends it back.
        waitFor(what = "muted") { SoundClient.currentVolume == 0 && SoundClient.savedVolume == 61 }
        command("mute", mapOf("muted" to false))
        waitFor(what = "unmuted") { SoundClient.currentVolume == 61 }
        // volume_up is sent as -1 even though the volume it produces is 61; the other three
        // commands send the level itself, and every send has 0 as its first element.
        assertEquals(listOf(60, -1, 0, 61), sound.sent.map { it.second!!.single() })
        assertEquals(listOf(0, 0, 0, 0), sound.sent.map { it.first })
    }

    @Test
    fun nowPlayingIsReportedWhileEnabled() {
        session()
        val listener = Robolectric.buildService(MediaNotificationListenerService::class.java).create().get()
        listener.onListenerConnected()
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        val media = shadowOf(controller)
        fun track(title: String, album: String, art: Bitmap? = null, artist: String? = "Artist") = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album).putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000)
            .apply { art?.let { putBitmap(MediaMetadata.METADATA_KEY_ART, it) } }.build()
        media.setPackageName("com.example.player")
        // The first track has no artist, so the first report must carry a null artist instead of
        // dropping the field.
        media.setMetadata(track("Song A", "Album A", artist = null)) // first seen without an artist
        media.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5_000, 1f).build())
        val paused = MediaController(app, MediaSession(app, "other").sessionToken)
        shadowOf(paused).setPackageName("com.other.player")
        shadowOf(paused).setMetadata(track("Other", "Other album"))
        // A second session stays paused; it is registered before the playing one, so the report
        // must pick the playing session and not the first one listed.
        shadowOf(paused).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 9_000, 0f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(paused)
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)

        backend.emit("/control", "media_control", mapOf("cmd" to "enable", "fromDeviceId" to "phone-1"))
        waitFor(what = "media_info") { mediaInfo.isNotEmpty() }
        val first = mediaInfo[0]
        // The first report joins the playing session's metadata and position with the id of the
        // phone that sent enable.
        assertEquals(listOf("Song A", null, "Album A", "com.example.player", 5_000, 180_000, true, "phone-1"),
            listOf("title", "artist", "album", "platform", "positionMs", "durationMs", "isPlaying", "deviceId").map { first[it] })
        assertEquals("phone-1", listener.requestingDeviceId)
        advance(3_000) // only the playing app is reported
        assertEquals(setOf("com.example.player"), mediaInfo.map { it["platform"] }.toSet())

        // artwork of the session with the next track: its album in its place, the title left alone
        media.executeOnMetadataChanged(track("Song B", "Album B", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        waitFor(what = "artwork") { mediaInfo.any { it["artwork"] != null } }
        val art = mediaInfo.first { it["artwork"] != null }
        assertTrue((art["artwork"] as String).startsWith("data:image/jpeg;base64,"))
        assertEquals(listOf("Album B", "Artist", null, 180_000), listOf(art["album"], art["artist"], art["title"], art["durationMs"]))

        media.setMetadata(track("Song B", "Album B"))
        advance(1_000)
        // New metadata without art then gives a plain report that has Song B as its title.
        waitFor(what = "track change") { mediaInfo.last()["title"] == "Song B" }

        // a player without a session: its artwork comes from YouTube by title
        youtube.add("abcdefghijk", "Lofi beats to chill to")
        val web = Notification.Builder(app, "media").setCategory(Notification.CATEGORY_TRANSPORT)
            .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Lofi beats").setContentText("Chill").build()
        // This notification has no media session; its title Lofi beats is matched to the YouTube
        // entry added just before, and that match provides the artwork.
        shadowOf(listener).addActiveNotification("com.web.player", 7, web)
        listener.onNotificationPosted(listener.activeNotifications.first { it.packageName == "com.web.player" })
        waitFor(what = "youtube artwork") { listener.artworkByPackage["com.web.player"] != null }
        // The second report with artwork shows the YouTube artwork was sent as well as stored.
        waitFor(what = "sent") { mediaInfo.count { it["artwork"] != null } == 2 }

        backend.emit("/control", "media_control", mapOf("cmd" to "disable", "fromDeviceId" to "phone-1"))
        waitFor(what = "disabled") { !listener.reportingEnabled }
        val count = mediaInfo.size
        advance(3_000)
        Thread.sleep(300)
        // After disable, no new reports arrive in either the clock advance or the real 300 ms
        // pause, and the tracked controllers are cleared.
        assertEquals(count, mediaInfo.size)
        assertTrue(listener.controllersByPackage.isEmpty())
    }

    @Test
    fun seekMovesTheSessionAndRepeatLoopsNearTheEnd() {
        session()
        val listener = Robolectric.buildService(MediaNotificationListenerService::class.java).create().get()
        listener.onListenerConnected()
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).setPackageName("com.example.player")
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000).build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 60_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        val transport = Shadow.extract<ShadowTransportControls>(controller.transportControls)

        command("seek", mapOf("position" to 60_000))
        // A seek before the report is enabled finds no session and is only logged.
        waitFor(what = "no session yet") { logged("MediaNotifListener", "No active media session to seek") }
        command("media_report_enable")
        waitFor(what = "tracked") { listener.activePackage == "com.example.player" }
        command("seek", mapOf("position" to 90_500))
        // A requested 90_500 arrives at the session as 90_000, so the position is not passed
        // through unchanged.
        waitFor(what = "seek") { transport.seekToPositionMs == 90_000L }

        command("repeat", mapOf("mode" to 1))
        waitFor(what = "loop on") { listener.repeatEnabled }
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 179_000, 1f).build())
        advance(1_000)
        assertEquals(0L, transport.seekToPositionMs)
        // With loop on and the position at 179_000 of 180_000, one second later the session is
        // sent back to 0 and play is pressed.
        assertEquals(PlaybackState.ACTION_PLAY, transport.lastPerformedAction)
    }

    @Test
    fun mediaSearchStartsThePlayerForAnIdOrTheVideoFoundForAQuery() {
        session()
        youtube.add("dQw4w9WgXcQ", "Never Gonna Give You Up")
        fun search(vararg data: Pair<String, Any>): Intent {
            backend.emit("/control", "media_search", mapOf(*data))
            waitFor(what = "launch for $data") { shadowOf(app).peekNextStartedActivity() != null }
            return started()!!
        }
        val yt = search("id" to "abcdefghijk", "platform" to "youtube", "mode" to 0)
        // An id with the youtube platform opens a watch URL that carries more parameters after the
        // id, in the YouTube package.
        assertTrue(yt.dataString!!.startsWith("https://www.youtube.com/watch?v=abcdefghijk&"))
        assertEquals("com.google.android.youtube", yt.`package`)
        // after a launch the media report is turned on (no listener yet: by the intent)
        advance(2_000)
        // No listener exists in this test, so enabling the report shows up as a started service
        // with the enable action.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }
            .any { it.action == MediaNotificationListenerService.ACTION_MEDIA_REPORT_ENABLE })

        val zing = search("id" to "Z6ABC", "platform" to "zing", "mode" to 1)
        assertEquals("https://www.zingmp3.vn/bai-hat/Z6ABC" to "com.zing.mp3", zing.dataString to zing.`package`)

        // A query with no id is resolved to the one video YouTube has for it, and that video is
        // launched.
        val found = search("query" to "never gonna give", "platform" to "youtube")
        assertTrue(found.dataString!!.startsWith("https://www.youtube.com/watch?v=dQw4w9WgXcQ&"))

        backend.emit("/control", "media_search", mapOf("query" to "no such song", "platform" to "youtube"))
        waitFor(what = "not found") { logged("SocketService", "Không tìm thấy videoId cho query: no such song") }
        // When nothing is found, the failure is logged and no activity is started.
        assertNull(started())

        pm.addServiceIfNotPresent(ComponentName("org.schabi.newpipe", "org.schabi.newpipe.RemoteCommandService"))
        val np = search("id" to "abcdefghijk", "mode" to 2)
        // With NewPipe's service installed, an id with no platform opens in NewPipe, and the mode
        // is passed as the display-mode extra.
        assertEquals("org.schabi.newpipe" to 2, np.`package` to np.getIntExtra("EXTRA_DISPLAY_MODE_OVERRIDE", -1))
    }

    @Test
    fun mapSearchOnMapStartsGoogleMapsNavigation() {
        handler("com.google.android.apps.maps", "google.navigation")
        session()
        backend.emit("/map", "map_search", mapOf("lat" to 10.5, "lng" to 106.7, "label" to "Ben Thanh", "mapApp" to "Google Maps"))
        waitFor(what = "navigation") { shadowOf(app).peekNextStartedActivity() != null }
        val nav = started()!!
        // Coordinates go to Google Maps as a navigation query in driving mode.
        assertEquals("google.navigation:q=10.5,106.7&mode=d" to "com.google.android.apps.maps", nav.dataString to nav.`package`)
    }

    @Test
    fun mapSearchPicksTheIntentForWhatItIsGiven() {
        val commands = CommandHandler.getInstance(app)
        fun search(vararg value: Pair<String, Any>): String? {
            // The command goes straight to CommandHandler with no session, and the place is sent
            // under value rather than data.
            commands.handleCommand(JSONObject().put("cmd", "map_search").put("value", JSONObject(mapOf(*value))).toString())
            return started()?.dataString
        }
        handler("net.osmand", "geo") // only a geo: map app
        assertEquals("geo:0,0?q=Ben%20Thanh", search("label" to "Ben Thanh"))
        // Vietmap Live has no handler yet, so the geo: intent is used, built from the label rather
        // than the coordinates.
        assertEquals("geo:0,0?q=Ben%20Thanh", search("lat" to 10.5, "lng" to 106.7, "label" to "Ben Thanh", "mapApp" to "Vietmap Live"))
        handler("vn.vietmap", "vietmaplive")
        // Once vietmaplive has a handler, coordinates with that mapApp use its scheme; with no
        // label, poiName repeats lat,lng.
        assertEquals("vietmaplive://companion/navigation?lat=10.5&lng=106.7&poiName=10.5,106.7",
            search("lat" to 10.5, "lng" to 106.7, "mapApp" to "Vietmap Live"))
        handler("com.google.android.apps.maps", "google.navigation")
        assertEquals("google.navigation:q=Ben%20Thanh&mode=d", search("label" to "Ben Thanh"))
        // A geo URI with non-zero coordinates is navigated to by those coordinates.
        assertEquals("google.navigation:q=10.77,106.7&mode=d", search("uri" to "geo:10.77,106.7?q=Cho"))
        // With 0,0 the query is used instead, and its + is sent as %20.
        assertEquals("google.navigation:q=Ben%20Thanh&mode=d", search("uri" to "geo:0,0?q=Ben+Thanh")) // 0,0: search the query
        // A mapApp with no label, coordinates or uri starts nothing.
        assertNull(search("mapApp" to "Google Maps"))
    }
}
