/*
 * A process-wide singleton that takes string commands with loosely typed values (Number, String,
 * Boolean, JSONObject or Map) and parses each into one action. Volume and mute go to CarVolume.
 * Play, pause, next and previous are dispatched as down/up key pairs through AudioManager. Seek,
 * repeat, reporting and sync go to MediaNotificationListenerService.activeService, and each of
 * these is logged and skipped when that is null. isPlaying reflects only play and pause commands
 * sent through this class. initialize sets up SoundClient only on SYU units.
 */
package com.soldeno.remote.tablet.services.media

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.KeyEvent
import app.media.SoundClient
import org.json.JSONObject

/**
 * Media control service: media keys through AudioManager, volume through [CarVolume],
 * and state reporting through MediaNotificationListenerService.
 */
class MediaControlService private constructor(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    
    companion object {
        private const val TAG = "MediaControlService"
        
        @Volatile
        private var INSTANCE: MediaControlService? = null
        
        /**
         * Double-checked locking on the volatile INSTANCE. The application context is stored, so
         * the singleton never holds an Activity, and later context arguments are ignored.
         */
        fun getInstance(context: Context): MediaControlService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MediaControlService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    // Current playback state
    var isPlaying = false
        /**
         * Changed only by play and pause here, not by next, previous or playback started
         * elsewhere.
         */
        private set
    
    // Private action functions
    private fun volumeUp() = CarVolume.up(context)

    private fun volumeDown() = CarVolume.down(context)

    private fun mute(muted: Boolean?) = CarVolume.setMuted(context, muted)

    private fun setVolume(volumePercent: Int) = CarVolume.setPercent(context, volumePercent)
    
    private fun play() {
        isPlaying = true
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
    }
    
    private fun pause() {
        isPlaying = false
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
    }
    
    private fun next() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
    }
    
    private fun previous() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }
    
    private fun seek(position: Int) {
        try {
            val mediaListenerService = MediaNotificationListenerService.activeService
            
            if (mediaListenerService != null) {
                // handleCommand divides its value by 1000 before calling here, so 90500 arrives as
                // 90.
                mediaListenerService.seekTo(position)
            } else {
                Log.w(TAG, "\ufe0f MediaNotificationListenerService not available, cannot seek")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error seeking to position", e)
        }
    }
    
    private fun mediaReportDisable() {
        val service = MediaNotificationListenerService.activeService
        if (service != null) {
            // Posted to the service's main handler, so the call returns before polling actually
            // changes; enable and keepalive below follow the same pattern.
            service.mainHandler.post { service.disablePolling() }
        } else {
            Log.w(TAG, "\ufe0f MediaNotificationListenerService not available, cannot disable reporting")
        }
    }
    
    private fun mediaReportEnable() {
        val service = MediaNotificationListenerService.activeService
        if (service != null) {
            service.mainHandler.post { service.enablePolling() }
        } else {
            Log.w(TAG, "\ufe0f MediaNotificationListenerService not available, cannot enable reporting")
        }
    }
    
    private fun mediaReportKeepAlive() {
        val service = MediaNotificationListenerService.activeService
        if (service != null) {
            service.mainHandler.post { service.triggerKeepAlive() }
        } else {
            Log.w(TAG, "\ufe0f MediaNotificationListenerService not available, cannot keepalive reporting")
        }
    }
    
    private fun syncState() {
        val service = MediaNotificationListenerService.activeService
        if (service != null) {
            // Called directly rather than posted, unlike the reporting helpers above.
            service.triggerSync(false)
        } else {
            Log.w(TAG, "\ufe0f MediaNotificationListenerService not available, cannot sync state")
        }
    }
    
    /**
     * Handles the repeat/loop command.
     * Accepts values: 0 (disable) or 1 (enable loop)
     */
    private fun handleRepeatCommand(value: Any?) {
        val mediaListenerService = MediaNotificationListenerService.activeService
        
        if (mediaListenerService == null) {
            Log.w(TAG, "\ufe0f MediaNotificationListenerService not available, cannot change loop state")
            return
        }
        
        // Parse value: can be Number, String ("one", "loop" or a number), Boolean, JSONObject or Map with "mode"
        val modeValue = when (value) {
            is Number -> value.toInt()
            is String -> {
                // Lowercased first, so "LOOP" is accepted. Numeric strings parse as numbers, and
                // anything else becomes -1.
                when (value.lowercase()) {
                    "one", "loop" -> 1
                    else -> value.toIntOrNull() ?: -1
                }
            }
            is Boolean -> if (value) 1 else 0
            is JSONObject -> {
                // {"mode": 1} or {"mode": 0}
                value.optInt("mode", -1)
            }
            is Map<*, *> -> {
                // Handle Map format from command data
                (value["mode"] as? Number)?.toInt() ?: -1
            }
            else -> -1
        }
        
        // Only 1 turns repeat on. Any other non-negative value, e.g. 2, turns it off.
        val shouldEnable = modeValue == 1
        
        // Negative means unparseable and leaves repeat unchanged: "2" gives 2 and turns repeat
        // off, while "abc" gives -1 and only logs.
        if (modeValue >= 0) {
            mediaListenerService.repeatEnabled = shouldEnable
        } else {
            Log.w(TAG, " [WARN] Invalid repeat value: $value")
        }
    }
    
    /**
     * Main command handler
     */
    fun handleCommand(command: String, value: Any?) {
        try {
            when (command) {
                "volume_up" -> volumeUp()
                "volume_down" -> volumeDown()
                "mute" -> {
                    // A JSONObject without "muted", a non-Boolean map entry or any other type
                    // yields null, which CarVolume treats as a toggle.
                    val muted: Boolean? = when (value) {
                        is Boolean -> value
                        is JSONObject -> if (value.has("muted")) value.optBoolean("muted") else null
                        is Map<*, *> -> value["muted"] as? Boolean
                        else -> null
                    }
                    mute(muted)
                }
                "volume_set" -> {
                    // Parse volume value from Number, JSONObject or Map
                    val volumePercentRequested = when (value) {
                        is Number -> value.toInt()
                        is JSONObject -> value.optInt("volume", -1)
                        is Map<*, *> -> (value["volume"] as? Number)?.toInt() ?: -1
                        else -> -1
                    }
                    // Accepts 0 to 100 inclusive. Number.toInt truncates, so 55.9 sets 55, while
                    // 101 or a missing key only logs.
                    if (volumePercentRequested >= 0 && volumePercentRequested <= 100) {
                        setVolume(volumePercentRequested)
                    } else {
                        Log.w(TAG, " [WARN] Invalid volume_set value: $value")
                    }
                }
                "play" -> play()
                "pause" -> pause()
                "next" -> next()
                "prev" -> previous()
                "seek" -> {
                    // Parse position value from Number, JSONObject, or Map
                    val positionValue = when (value) {
                        is Number -> value.toLong()
                        is JSONObject -> value.optLong("position", -1L)
                        is Map<*, *> -> (value["position"] as? Number)?.toLong() ?: -1L
                        else -> -1L
                    }
                    if (positionValue >= 0) {
                        // Integer division, so 90999 seeks to 90 and values below 1000 seek to 0.
                        seek((positionValue / 1000).toInt())
                    } else {
                        Log.w(TAG, " [WARN] Invalid seek value: $value")
                    }
                }
                "media_report_disable" -> mediaReportDisable()
                "media_report_enable" -> mediaReportEnable()
                "media_report_keepalive" -> mediaReportKeepAlive()
                "sync_state" -> {
                    // enablePolling is posted while triggerSync runs directly, so when this runs
                    // on the handler's own thread the sync happens before the enable.
                    mediaReportEnable() // Enable state reporting before syncing
                    syncState()
                }
                "repeat" -> {
                    handleRepeatCommand(value)
                }
                else -> {
                    Log.w(TAG, " \ufe0f Unknown media command: $command")
                }
            }
        } catch (e: Exception) {
            // Any exception from parsing or dispatch is logged here and never reaches the caller.
            Log.e(TAG, "  Failed to handle media command: $command", e)
        }
    }
    
    private fun sendMediaKey(keyCode: Int) {
        try {
            // A down followed by an up forms one complete press; if dispatching the down throws,
            // the up is not sent.
            val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
            val keyUp = KeyEvent(KeyEvent.ACTION_UP, keyCode)
            audioManager.dispatchMediaKeyEvent(keyDown)
            audioManager.dispatchMediaKeyEvent(keyUp)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dispatch media key event: $keyCode", e)
        }
    }
    
    /**
     * Initialize the service
     * Initializes the SYU SoundClient on an SYU unit (the standard path needs no init).
     */
    fun initialize() {
        // This also fills CarVolume's cached SYU result if it is not yet set.
        if (CarVolume.isSyu(context)) {
            SoundClient.init(context)
        }
    }
    
}
