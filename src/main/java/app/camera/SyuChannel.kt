package app.camera

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Manages the vendor com.syu.ms IPC for controlling the SYU reverse camera.
 *
 * Channel switches do not send the close command (0); closeChannel()
 * sends one only when fully stopping.
 */
class SyuChannel(context: Context) {

    private val context = context.applicationContext
    val lock = Any()

    var remoteBinder: IBinder? = null
    /**
     * Counted down by onServiceConnected; replaced after a disconnect so the next connection can
     * be awaited.
     */
    var bindLatch = CountDownLatch(1)
    /**
     * Stays true after a successful bindService, so bindToolkit does not bind again; the system
     * reconnects through the same connection.
     */
    private var bound = false

    /**
     * Null until the first status callback; 0 means no channel is active.
     */
    var activeChannel: Int? = null
    @Volatile var pendingSwitch: Int = -1
    private var confirmLatch: CountDownLatch? = null
    private var pendingChannel = 0
    var currentChannel = 0
    var confirmed = false
    var ready = false

    @Volatile private var confirmTimedOut: Boolean = false

    @Volatile var pendingResult: Boolean? = null

    // Time of the last open command, or of the last open-state change the service reported.
    @Volatile var lastOpenTime: Long = 0L

    /**
     * Transaction 1 with argument 0 returns the module binder. Errors raised by the remote side
     * are rethrown by readException.
     */
    fun getRemoteModule(binder: IBinder): IBinder? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteToolkit")
            data.writeInt(0)
            if (!binder.transact(1, data, reply, 0)) {
                throw RemoteException("IRemoteToolkit.getRemoteModule not handled")
            }
            reply.readException()
            return reply.readStrongBinder()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    // Fetches the module binder and registers the status callback for every id in CHANNEL_IDS.
    private val connection = SyuServiceConnection(this)

    private val callbackBinder = ModuleCallbackStub(this)

    /**
     * Registers callbackBinder for id. Flag 1 is FLAG_ONEWAY, so no reply is read.
     */
    fun sendRegister(binder: IBinder, id: Int) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteModule")
            data.writeStrongBinder(callbackBinder)
            data.writeInt(id)
            data.writeInt(1)
            if (!binder.transact(3, data, null, 1)) {
                throw RemoteException("IRemoteModule transaction 3 not handled")
            }
        } finally {
            data.recycle()
        }
    }

    /**
     * Command 22 with [channelId, target]: target 0 closes, target equal to channelId opens or
     * switches. One-way, so success means sent, not applied; confirmation arrives via
     * onChannelStatus.
     */
    private fun sendChannelCommand(binder: IBinder, channelId: Int, targetChannel: Int) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteModule")
            data.writeInt(22)
            data.writeIntArray(intArrayOf(channelId, targetChannel))
            data.writeFloatArray(null)
            data.writeStringArray(null)
            if (!binder.transact(1, data, null, 1)) {
                throw RemoteException("IRemoteModule transaction 1 not handled")
            }
        } finally {
            data.recycle()
        }
    }

    fun onChannelStatus(status: IntArray?) {
        // Needs at least the channel id and the active flag.
        if (status == null || status.size < 2) return
        val receivedId = status[0]
        val active = status[1] == 1

        // Reset timeout flag on any status response
        confirmTimedOut = false

        // Let caller wait on real confirmation (open/switch). Run on IPC binder thread.
        synchronized(lock) {
            val oldChannel = activeChannel
            // An inactive report for another channel keeps the current one. Example: active 69,
            // status [68, 0] leaves 69; status [69, 0] gives 0.
            activeChannel = if (active) {
                receivedId
            } else if (receivedId == 0 || oldChannel == null || oldChannel == receivedId) {
                0
            } else {
                oldChannel
            }

            val waiter = confirmLatch
            // Only an active report for the awaited channel releases the waiter.
            if (waiter != null && receivedId == pendingChannel && active) {
                confirmed = true
                waiter.countDown()
            } else if (waiter == null && !active && receivedId == currentChannel) {
                confirmed = false
            }
        }
    }

    /**
     * Opens a channel: sends the close command and then the open command,
     * and waits for the confirmation callback.
     * Returns false if the service is unavailable or sending failed.
     */
    fun openChannel(channel: Int): Boolean {
        val binder = bindToolkit() ?: return false
        val latch = CountDownLatch(1)
        synchronized(lock) {
            confirmLatch = latch
            pendingChannel = channel
            // Ready only when a status has shown no channel active; null counts as not ready.
            ready = activeChannel == 0
            confirmed = false
            currentChannel = 0
        }
        try {
            sendChannelCommand(binder, channel, 0)
            lastOpenTime = SystemClock.elapsedRealtime()
            sendChannelCommand(binder, channel, channel)
            // Once a confirmation has timed out, don't wait again until a status arrives.
            val timeoutMs = if (confirmTimedOut) 0L else 5_000L
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                synchronized(lock) { currentChannel = channel }
            } else {
                Log.w(
                    "UvxSyuChannel",
                    "Channel $channel not confirmed within ${timeoutMs}ms -> continue without confirmation"
                )
                // Stops the next open or switch from waiting until a status arrives.
                confirmTimedOut = true
                synchronized(lock) {
                    currentChannel = channel
                    // An unconfirmed open is never closed by closeChannel.
                    ready = false
                }
            }
            // Returns true even without confirmation.
            return true
        } catch (t: Throwable) {
            Log.e("UvxSyuChannel", "Open channel $channel failed", t)
            synchronized(lock) { ready = false }
            return false
        } finally {
            // Clears the waiter so a late status cannot release it.
            synchronized(lock) {
                confirmLatch = null
                pendingChannel = 0
            }
        }
    }

    /**
     * Returns the live remote module binder, binding to the toolkit service
     * first if needed.
     */
    fun bindToolkit(): IBinder? {
        // A cached binder is used only while alive; otherwise it falls through to binding.
        synchronized(lock) { remoteBinder }?.takeIf { it.isBinderAlive }?.let { return it }

        val latch = synchronized(lock) {
            if (!bound) {
                val intent = Intent().setComponent(
                    ComponentName("com.syu.ms", "app.ToolkitService")
                )
                bound = try {
                    context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                } catch (e: SecurityException) {
                    Log.e("UvxSyuChannel", "bindService denied", e)
                    false
                }
                if (!bound) {
                    Log.e("UvxSyuChannel", "Cannot bind com.syu.ms (not installed on this head unit?)")
                    // Returns from bindToolkit; bound stays false, so the next call tries again.
                    return null
                }
            }
            bindLatch
        }
        // The await result is ignored; remoteBinder may still be null after the timeout.
        latch.await(5_000, TimeUnit.MILLISECONDS)
        return synchronized(lock) { remoteBinder }
    }

    /**
     * Sends the close command (0) for the current channel if it was
     * opened and confirmed.
     */
    fun closeChannel() {
        var binder: IBinder?
        var channel: Int
        var shouldClose: Boolean
        synchronized(lock) {
            binder = remoteBinder
            channel = currentChannel
            // Close is sent only for an open that was ready and confirmed.
            shouldClose = confirmed && ready && currentChannel != 0
            // State is reset before sending, even when nothing is sent or the binder is null.
            confirmed = false
            ready = false
            currentChannel = 0
        }
        val b = binder ?: return
        if (!shouldClose) return
        try {
            sendChannelCommand(b, channel, 0)
            // Marked inactive locally without waiting for a status.
            synchronized(lock) { activeChannel = 0 }
        } catch (t: Throwable) {
            Log.e("UvxSyuChannel", "Close channel $channel failed", t)
        }
    }

    /**
     * Switch channel for open stream on current channel.
     * Does NOT send close command (0).
     */
    fun switchChannel(newChannel: Int) {
        val (binder, ready) = synchronized(lock) {
            remoteBinder to (currentChannel != 0)
        }
        if (binder == null || !ready) {
            // Not open → just open newChannel
            openChannel(newChannel)
            return
        }

        val count = CountDownLatch(1)
        synchronized(lock) {
            // Returns from switchChannel without sending anything.
            if (currentChannel == newChannel) return  // already on that channel
            confirmLatch = count
            pendingChannel = newChannel
        }
        try {
            sendChannelCommand(binder, newChannel, newChannel)
            if (!confirmTimedOut) {
                // Waits up to 1.5 s; currentChannel is updated whether or not confirmation
                // arrived.
                count.await(1500, TimeUnit.MILLISECONDS)
            }
            synchronized(lock) { currentChannel = newChannel }
        } catch (t: Throwable) {
            Log.e("UvxSyuChannel", "Switch to channel $newChannel failed", t)
        } finally {
            synchronized(lock) {
                confirmLatch = null
                pendingChannel = 0
            }
        }
    }

    companion object {
        /**
         * Exposes CHANNEL_IDS to Java as a plain static field.
         */
        @JvmField
        val CHANNEL_IDS = intArrayOf(68, 69, 70)
    }
}
