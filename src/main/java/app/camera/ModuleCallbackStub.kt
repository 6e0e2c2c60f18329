/*
 * Receives callback transactions from the remote SYU module and copies their integer values into
 * the shared SyuChannel state.
 */
package app.camera

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.util.Log

/**
 * Binder stub for com.syu.ipc.IRemoteModuleCallback.
 * Forwards received callback values to the [SyuChannel] state.
 */
class ModuleCallbackStub(
    val module: SyuChannel
) : Binder() {

    init {
        attachInterface(null, "com.syu.ipc.IRemoteModuleCallback")
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply?.writeString("com.syu.ipc.IRemoteModuleCallback")
                return true
            }
            IBinder.FIRST_CALL_TRANSACTION -> {
                try {
                    // Fields must be read in the sender's order: type, int array, float array,
                    // string array, even though only the ints are used.
                    data.enforceInterface("com.syu.ipc.IRemoteModuleCallback")
                    val cbType = data.readInt()
                    val iArr = data.createIntArray()
                    // Float and string payloads are read but not used
                    data.createFloatArray()
                    data.createStringArray()

                    when (cbType) {
                        // Type 68 passes the whole int array on, type 69 carries an open flag in
                        // its first element, and type 70 carries a switch value.
                        68 -> {
                            module.onChannelStatus(iArr)
                        }
                        69 -> {
                            iArr?.firstOrNull()?.let { open ->
                                val boolOpen = open == 1
                                // The timestamp moves only when the open state actually changes,
                                // so repeated identical reports keep the first time.
                                if (module.pendingResult != boolOpen) {
                                    module.pendingResult = boolOpen
                                    module.lastOpenTime = SystemClock.elapsedRealtime()
                                }
                            }
                        }
                        70 -> {
                            iArr?.firstOrNull()?.let {
                                module.pendingSwitch = it
                            }
                        }
                    }
                } catch (e: Throwable) {
                    Log.e("UvxSyuChannel", "Callback decode failed", e)
                }
                // Decode errors are logged and the call is still reported as handled.
                return true
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
    }
}
