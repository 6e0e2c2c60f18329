package app.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

/**
 * SYU car audio volume through the head unit's com.syu.ms toolkit service: the sound module
 * (toolkit module 4) takes volume values with sendValue and reports the level through a
 * VolumeCallback registered for update 2. currentVolume mirrors the level (0–100) and
 * savedVolume keeps the level from before a mute.
 */
object SoundClient {

    private const val TAG = "SoundClient"

    @Volatile var currentVolume: Int? = null
    @Volatile var savedVolume: Int? = null

    @Volatile private var module: RemoteModuleProxy? = null
    private var bound = false

    private val callback = VolumeCallback { code, values ->
        if (code == 2) values?.firstOrNull()?.let { currentVolume = it }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                val sound = RemoteModuleProxy(service, 0).fetchToolkit()
                if (sound == null) {
                    Log.e(TAG, "SYU toolkit has no sound module")
                    return
                }
                sound.registerCallback(callback)
                module = sound
            } catch (e: RemoteException) {
                Log.e(TAG, "SYU sound module unavailable", e)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            module = null
        }
    }

    /** Binds the toolkit service once; the module is ready when the connection arrives. */
    @Synchronized
    fun init(context: Context) {
        if (bound) return
        val intent = Intent().setComponent(ComponentName("com.syu.ms", "app.ToolkitService"))
        bound = try {
            context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            Log.e(TAG, "bindService denied", e)
            false
        }
    }

    /** Volume key: -1 up, -2 down, -5 mute toggle. */
    fun sendVolume(context: Context, code: Int) {
        send(context, code)
    }

    fun setVolume(context: Context, percent: Int) {
        if (send(context, percent)) currentVolume = percent
    }

    private fun send(context: Context, value: Int): Boolean {
        val sound = module
        if (sound == null) {
            // Not connected yet: bind now; this value is dropped.
            init(context)
            Log.w(TAG, "SYU sound module not connected, volume $value dropped")
            return false
        }
        return try {
            sound.sendValue(value)
            true
        } catch (e: RemoteException) {
            Log.e(TAG, "Volume $value failed", e)
            false
        }
    }
}
