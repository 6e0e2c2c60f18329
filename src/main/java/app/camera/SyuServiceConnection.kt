/*
 * Binds the SYU service to SyuChannel. A successful connection stores the remote module and
 * registers every channel id, and a disconnect clears all shared channel state. bindLatch is
 * always released after a connect attempt, successful or not.
 */
package app.camera

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.CountDownLatch

/**
 * ServiceConnection bridge for the SYU Binder service.
 * @param module The parent SyuChannel instance to update upon connection state changes.
 */
class SyuServiceConnection(val module: SyuChannel) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        try {
            // A null module is turned into an exception so the catch clears remoteBinder.
            val remoteModule = module.getRemoteModule(service) ?: throw RemoteException("getRemoteModule(0) returned null")
            synchronized(module.lock) { module.remoteBinder = remoteModule }

            for (channel in SyuChannel.CHANNEL_IDS) {
                module.sendRegister(remoteModule, channel)
            }
        } catch (e: Throwable) {
            Log.e("UvxSyuChannel", "Connect to SYU service failed", e)
            synchronized(module.lock) { module.remoteBinder = null }
        } finally {
            // Runs on success and failure alike, so threads waiting on the latch never hang on a
            // failed connect.
            module.bindLatch.countDown()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        Log.w("UvxSyuChannel", "SYU service disconnected")
        synchronized(module.lock) {
            module.remoteBinder = null
            module.confirmed = false
            module.ready = false
            module.currentChannel = 0
            module.activeChannel = null
            // A fresh latch makes later waiters block until the next onServiceConnected.
            module.bindLatch = CountDownLatch(1)
        }
    }

    override fun onBindingDied(name: ComponentName) {
        // A dead binding is handled like a disconnect
        onServiceDisconnected(name)
    }

    override fun onNullBinding(name: ComponentName) {
        Log.e("UvxSyuChannel", "SYU service returned null binding")
        // The latch is released without a binder, so waiters resume and find remoteBinder unset.
        module.bindLatch.countDown()
    }
}
