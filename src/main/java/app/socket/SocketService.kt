/*
 * Turns inbound media_search messages into app launches and keeps the socket connection to the
 * server alive. handleMediaSearch reads and clamps the message fields, then tries the external
 * NewPipe player first, then the requested platform's app or a browser. Query-only requests go to
 * VideoQueryTask on a worker thread, and successful id launches post a delayed SocketConnectTask
 * on the main looper. connectAll checks the network first and, when offline, reposts itself
 * through one shared task guarded by retryScheduled. Now-playing data is forwarded through
 * sendMediaInfo and sendArtwork, which do nothing until both deviceId and tabletId are known.
 */
package app.socket

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.camera.DeviceHelper
import app.camera.ValueConverter
import com.soldeno.remote.tablet.services.media.youtube.OkHttpYouTubeHttp
import com.soldeno.remote.tablet.services.media.youtube.YouTubeIdResolver
import java.util.concurrent.Executors

/**
 * Main service responsible for socket lifecycle + inbound scene (media_search) handling.
 */
class SocketService(val context: Context) {

    /**
     * Empty until set from outside this class; sendMediaInfo and sendArtwork drop their data while
     * it is null or empty.
     */
    var tabletId: String? = null
    val socketManager = SocketManager.getInstance(context)
    /**
     * Single worker thread that runs socketManager.connectAll and the YouTube-platform query
     * lookups, so those run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A pool of one thread, used only for query lookups when the NewPipe service is present, so
     * those never queue behind a connect on executor.
     */
    private val searchExecutor = Executors.newFixedThreadPool(1)
    private val idResolver = YouTubeIdResolver(OkHttpYouTubeHttp(6000L), ValueConverter(1))
    /**
     * Delayed connect and retry tasks are posted here, so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    var connecting = false

    val prefs: SharedPreferences = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
    /**
     * Read once when the object is built, so a deviceId saved to prefs later is not seen by this
     * instance.
     */
    val deviceId: String? = prefs.getString("deviceId", null)

    /**
     * Set only when a retry is posted and cleared when a connect goes ahead, so at most one
     * connectAllTask is pending at a time.
     */
    @Volatile
    var retryScheduled = false

    @Volatile
    private var lastMediaParams: Map<String, Any>? = null

    /**
     * Kept as a single instance so that removeCallbacks in connectAll can cancel the exact
     * Runnable posted by an earlier retry.
     */
    private val connectAllTask = SocketConnectTask(this, 1)

    fun scheduleConnect() {
        // After a launch: turn media reporting on for what was just started.
        mainHandler.postDelayed(SocketConnectTask(this, 0), SOCKET_CONNECT_DELAY_MS)
    }

    /**
     * Picks one launch path per message and returns after the first path that applies; any
     * exception is logged, and nothing is rethrown to the socket layer.
     */
    fun handleMediaSearch(msg: LinkedHashMap<String, Any?>) {
        try {
            // Blank strings are treated as absent, so a query of "   " counts as no query.
            val query = (msg["query"] as? String)?.takeIf { it.isNotBlank() }
            val title = (msg["title"] as? String)?.takeIf { it.isNotBlank() }
            val platform = (msg["platform"] as? String)?.takeIf { it.isNotBlank() } ?: "AcmeTube"
            // Accepts a number or a numeric string and clamps it: 1.9 gives 1, "5" gives 2, -3
            // gives 0, and "abc" or a missing value gives 0.
            val mode = when (val modeValue = msg["mode"]) {
                is Number -> modeValue.toInt()
                is String -> modeValue.toIntOrNull() ?: 0
                else -> 0
            }.coerceIn(0, 2)
            val videoId = (msg["id"] as? String)?.takeIf { it.isNotBlank() }

            // Both "id" and "videoId" hold the same value when an id is present.
            val mediaParams = mutableMapOf<String, Any>("platform" to platform, "mode" to mode)
            query?.let { mediaParams["query"] = it }
            title?.let { mediaParams["title"] = it }
            if (videoId != null) {
                mediaParams["id"] = videoId
                mediaParams["videoId"] = videoId
            }
            // Replaced on every message that gets this far, before any launch is tried, so it also
            // holds requests whose launch later fails.
            lastMediaParams = mediaParams

            // The check asks the package manager whether the org.schabi.newpipe
            // RemoteCommandService component resolves; a lookup that throws counts as not
            // installed.
            val isSoldenoTubeAvailable = try {
                val intent = Intent().apply {
                    setClassName("org.schabi.newpipe", "org.schabi.newpipe.RemoteCommandService")
                }
                val pmCtx = context.applicationContext
                val resolveInfo = pmCtx.packageManager.resolveService(intent, 0)
                resolveInfo != null
            } catch (e: Exception) {
                Log.w(TAG, "Failed to check AcmeTube availability", e)
                false
            }

            if (isSoldenoTubeAvailable) {
                // An id launch that fails does not return here; control drops to the platform
                // switch below.
                if (videoId != null) {
                    val playOk = playWithNewPipe(mode, videoId)
                    if (playOk) {
                        scheduleConnect()
                        return
                    }
                    // Playback failed: continue with the requested platform
                } else {
                    // When the service is present, a query with no id always goes to
                    // searchExecutor, whatever platform was named.
                    if (query != null) {
                        searchExecutor.execute(VideoQueryTask(this, query, mode, 0))
                        return
                    }
                    Log.w(TAG, " AcmeTube: media_search không có id hoặc query hợp lệ, bỏ qua")
                    return
                }
            } else {
            Log.w(TAG, " AcmeTube not available, fallback to platform=$platform")
            }

            // The default platform "AcmeTube" lowercases to "acmetube" and so lands in the else
            // branch.
            val normalizedPlatform = platform.lowercase()
            when (normalizedPlatform) {
                "youtube", "youtube app" -> {
                    if (videoId != null) {
                        // playYouTube returns no result, so the connect is scheduled even when
                        // every launch attempt failed.
                        playYouTube(mode, videoId)
                        scheduleConnect()
                        return
                    }
                    if (query != null) {
                        executor.execute(VideoQueryTask(this, query, mode, 1))
                        return
                    }
                    Log.w(TAG, " YouTube: media_search không có id hoặc query hợp lệ, bỏ qua")
                    return
                }
                "zingmp3", "zing" -> {
                    if (videoId != null) {
                        playZingMp3(videoId, mode, isId = true)
                        scheduleConnect()
                        return
                    }
                    if (query != null) {
                        // For ZingMP3 the raw query is handed over without resolving an id; the
                        // search runs on the site or app.
                        playZingMp3(query, mode, isId = false)
                        scheduleConnect()
                        return
                    }
                    Log.w(TAG, " ZingMP3: không có id hoặc query hợp lệ")
                    return
                }
                else -> {
                    // After a failed NewPipe launch above, this branch tries the same launch a
                    // second time.
                    if (videoId != null) {
                        Log.w(TAG, " Unknown platform '$platform', defaulting to AcmeTube: videoId=$videoId, mode=$mode")
                        val playOk = playWithNewPipe(mode, videoId)
                        if (playOk) scheduleConnect()
                        return
                    }
                    Log.w(TAG, " Unknown platform '$platform': media_search không có id hợp lệ, bỏ qua")
                    return
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling media_search", e)
        }
    }

    /**
     * Reads the network state on the calling thread; the socket connect itself runs on executor.
     */
    fun connectAll() {
        val netOk = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            if (active != null) {
                val caps = cm.getNetworkCapabilities(active)
                // Only an active network that reports the INTERNET capability counts; a missing
                // network or capabilities, or a thrown exception, counts as offline.
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
        if (!netOk) {
            Log.w(TAG, "No internet, skip socket connectAll. Will retry in ${SOCKET_RETRY_MS}ms")
            // Repeated offline calls inside the 30000 ms window do not stack extra retries.
            if (!retryScheduled) {
                retryScheduled = true
                mainHandler.postDelayed(connectAllTask, SOCKET_RETRY_MS)
            }
            return
        }
        // A pending retry is cancelled before connecting so that it does not trigger a second
        // connect later.
        mainHandler.removeCallbacks(connectAllTask)
        retryScheduled = false
        executor.execute {
            try {
                socketManager.connectAll()
            } catch (e: Exception) {
                Log.e(TAG, "Error in connectAll", e)
            }
        }
    }

    /**
     * Blocking call, so it must run off the main thread, as VideoQueryTask does through the
     * executors; elapsed time is measured only for the not-found log line.
     */
    fun resolveVideoId(query: String): String? {
        val start = System.currentTimeMillis()
        val result = idResolver.resolve(query)
        val elapsed = System.currentTimeMillis() - start
        if (result == null) {
            Log.w(TAG, " [SEARCH] Không tìm thấy videoId cho query: $query (${elapsed}ms)")
            return null
        }
        return result.videoId
    }

    /**
     * Opens the YouTube watch URL with ACTION_VIEW, limited to the org.schabi.newpipe package, and
     * passes mode as EXTRA_DISPLAY_MODE_OVERRIDE; it returns false rather than throwing when no
     * activity accepts it.
     */
    fun playWithNewPipe(mode: Int, videoId: String): Boolean {
        return try {
            val pmCtx = context.applicationContext
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId")).apply {
                setPackage("org.schabi.newpipe")
                putExtra("EXTRA_DISPLAY_MODE_OVERRIDE", mode)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            pmCtx.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play AcmeTube/NewPipe via ACTION_VIEW videoId=$videoId, mode=$mode", e)
            false
        }
    }

    /**
     * Each mode tries installed apps in a fixed order and stops at the first that starts, and any
     * exception from the browser fallback is caught and logged at the end.
     */
    fun playYouTube(mode: Int, videoId: String) {
        val timestamp = System.currentTimeMillis()
        val random = (Math.random() * 1000000).toInt()
        // Extra query parameters make every launch URL unique
        val winTag = "$timestamp"
        // For videoId abc this gives watch?v=abc&_acme=<current millis>&_r=<0..999999>.
        val baseUrl = "https://www.youtube.com/watch?v=$videoId&_acme=$winTag&_r=$random"
        try {
            val pmCtx = this.context.applicationContext
            when (mode) {
                0 -> {  // UI mode
                    // The browser fallback below is not limited to a package, so any app that
                    // handles the https URL may open it.
                    val launched = tryLaunchPackage(baseUrl, "com.google.android.youtube")
                    if (!launched) {
                        // YouTube app not found, open in browser
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        pmCtx.startActivity(intent)
                        Log.w(TAG, " YouTube app not found, opened in browser (UI mode) with videoId=$videoId")
                        return
                    }
                }
                1 -> {  // Popup mode
                    // Try YouTube TV, then the YouTube app
                    val launched = tryLaunchPackage(baseUrl, "com.google.android.youtube.tv") || 
                                  tryLaunchPackage(baseUrl, "com.google.android.youtube")
                    if (!launched) {
                        // YouTube app not found, open in browser
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        pmCtx.startActivity(intent)
                        Log.w(TAG, " YouTube app not found, opened in browser (Popup mode) with videoId=$videoId")
                        return
                    }
                }
                2 -> {  // Background mode
                    // Try YouTube Music, then a music.youtube.com link in YouTube Music, then the YouTube app
                    var launched = true
                    if (!tryLaunchPackage(baseUrl, "com.google.android.apps.youtube.music")) {
                        var musicOpened = false
                        try {
                            val musicUrl = baseUrl.replace("www.youtube.com", "music.youtube.com")
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(musicUrl)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                setPackage("com.google.android.apps.youtube.music")
                            }
                            pmCtx.startActivity(intent)
                            musicOpened = true
                        } catch (e: Exception) {
                        }
                        if (!musicOpened) {
                            Log.w(TAG, " YouTube Music not available, falling back to YouTube app for Background mode")
                            launched = tryLaunchPackage(baseUrl, "com.google.android.youtube")
                        }
                    }
                    if (!launched) {
                        Log.w(TAG, " Cannot open YouTube Music or YouTube app in Background mode")
                        return
                    }
                }
                else -> {
                    Log.w(TAG, " Invalid mode=$mode for YouTube, defaulting to UI mode (0)")
                    // A recursive call with mode 0, which has its own fallbacks, so this cannot
                    // loop.
                    playYouTube(0, videoId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send command to YouTube with videoId=$videoId, mode=$mode", e)
        }
    }

    /**
     * The query is either a song id or free search text, depending on isId; modes 0 and 2 build
     * the same URL and fallbacks, and every other mode reruns as mode 0.
     */
    fun playZingMp3(query: String, mode: Int, isId: Boolean) {
        try {
            val pmCtx = this.context.applicationContext

            when (mode) {
                0 -> {  // UI mode
                    // For the text "son tung", Uri.encode turns the space into %20, giving
                    // tim-kiem/tat-ca?q=son%20tung; an id is put into the path without encoding.
                    val url = if (isId) {
                        "https://www.zingmp3.vn/bai-hat/$query"
                    } else {
                        "https://www.zingmp3.vn/tim-kiem/tat-ca?q=${Uri.encode(query)}"
                    }
                    val launched = tryLaunchPackage(url, "com.zing.mp3")
                    // opened turns false only when the browser fallback also throws.
                    var opened = true
                    if (!launched) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            pmCtx.startActivity(intent)
                        } catch (e: Exception) {
                            Log.w(TAG, "  Cannot open ZingMP3 via browser: $url", e)
                            opened = false
                        }
                    }
                    if (!opened) {
                        Log.w(TAG, "  Cannot open ZingMP3: all methods failed")
                    }
                }
                1 -> {  // Popup mode is not supported, fall back to UI mode
                    Log.w(TAG, " ZingMP3 không hỗ trợ Popup mode, fallback về UI mode")
                    playZingMp3(query, 0, isId)
                }
                2 -> {  // Background mode: opened the same way as UI mode
                    val url = if (isId) {
                        "https://www.zingmp3.vn/bai-hat/$query"
                    } else {
                        "https://www.zingmp3.vn/tim-kiem/tat-ca?q=${Uri.encode(query)}"
                    }
                    val launched = tryLaunchPackage(url, "com.zing.mp3")
                    var opened = true
                    if (!launched) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            pmCtx.startActivity(intent)
                        } catch (e: Exception) {
                            Log.w(TAG, " Failed to open ZingMP3 via browser (Background): $url", e)
                            opened = false
                        }
                    }
                    if (!opened) {
                        Log.w(TAG, "  Cannot open ZingMP3 in Background mode")
                    }
                }
                else -> {
                    Log.w(TAG, " Invalid mode=$mode for ZingMP3, defaulting to UI mode (0)")
                    playZingMp3(query, 0, isId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send command to ZingMP3 with query/id=$query, mode=$mode", e)
        }
    }

    /**
     * Must run before the socket traffic it serves, since a callback left unset has no receiver
     * here; if a setter throws, the callbacks after it stay unset.
     */
    fun registerCallbacks() {
        try {
            // pairing_success and the auth state only need a receiver here; control commands and
            // map_search go to CommandHandler, media_control to the notification listener.
            socketManager.pairingSuccessCallback = MapSearchCallback(this, 0)
            socketManager.commandCallback = CommandSender(this, 0)
            socketManager.mapSearchCallback = MapSearchCallback(this, 1)
            socketManager.authStateCallback = MapSearchCallback(this, 2)
            socketManager.mediaControlCallback = MediaControlCallback(0)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up SocketManager callbacks", e)
        }
    }

    /**
     * Opens the URL with ACTION_VIEW in the given package; returns false if it cannot be started.
     */
    fun tryLaunchPackage(url: String, packageName: String): Boolean {
        return try {
            val pmCtx = this.context.applicationContext
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(packageName)
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the
                // application context, not on an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                action = Intent.ACTION_VIEW
            }
            pmCtx.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "SocketService"
        private const val SOCKET_RETRY_MS = 30000L
        private const val SOCKET_CONNECT_DELAY_MS = 1000L

        /**
         * Get the running service singleton, or null if not started.
         */
        @Volatile
        @JvmField
        var instance: SocketService? = null
        private val deviceHelper = DeviceHelper()

        /**
         * Delegates to DeviceHelper, which may build a different object from the one held in
         * instance.
         */
        fun getInstance(context: Context): SocketService = deviceHelper.getSocketService(context)

        fun sendMediaInfoStatic(context: Context, videoId: String?, title: String?, platform: String?, pos: Long?) {
            // The elvis branch also runs when sendMediaInfo on instance returns null, which holds
            // for every call, since that method returns Unit, not null.
            instance?.sendMediaInfo(videoId, title, platform, pos)
                ?: run {
                    // Service might not be started yet: use the shared instance, whose tabletId the
                    // start-up connect (SocketConnectTask) sets
                    val service = getInstance(context)
                    service.sendMediaInfo(videoId, title, platform, pos)
                }
        }
    }

    /**
     * Artwork and duration of the media now playing, found by the notification listener.
     */
    fun sendArtwork(artist: String?, album: String?, artwork: String?, durationMs: Long?) {
        // Both ids are required, as in sendMediaInfo; the artwork is dropped with a warning when
        // either is missing.
        if (deviceId.isNullOrEmpty() || tabletId.isNullOrEmpty()) {
            Log.w(TAG, "Cannot send artwork: missing deviceId/tabletId (deviceId=$deviceId, tabletId=$tabletId)")
            return
        }
        try {
            // Artist goes in the first slot and the video, title, platform and position slots stay
            // null, so this message carries only artwork, duration and album.
            socketManager.sendMediaInfo(artist, null, null, null, null, artwork, durationMs, album = album)
        } catch (e: Exception) {
            Log.e(TAG, "Error sending artwork", e)
        }
    }

    /**
     * Send media information to server via socket.
     */
    fun sendMediaInfo(videoId: String?, title: String?, platform: String?, pos: Long?) {

        val currentDeviceId = deviceId
        // An empty or null videoId returns at once without a log, unlike the missing-id case
        // below.
        if (videoId.isNullOrEmpty()) {
            return
        }

        try {
            // tabletId is copied to a local so that the check and the log use one value even if
            // another thread changes the field.
            val currentTabletId = tabletId
            if (currentDeviceId.isNullOrEmpty() ||
                currentTabletId.isNullOrEmpty()) {
                Log.w(TAG, "Cannot send media info: missing deviceId/tabletId (deviceId=$currentDeviceId, tabletId=$currentTabletId)")
                return
            }

            if (videoId.isNotEmpty()) {
                socketManager.sendMediaInfo(
                    null,
                    videoId,
                    title,
                    platform,
                    pos,
                    null,
                    null
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending media info", e)
        }
    }
}
