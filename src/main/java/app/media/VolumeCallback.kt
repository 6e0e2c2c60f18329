package app.media

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/**
 * Binder stub for com.syu.ipc.IRemoteModuleCallback, registered through
 * RemoteModuleProxy.registerCallback: each update (code and int values) goes to [onUpdate].
 */
class VolumeCallback(private val onUpdate: (Int, IntArray?) -> Unit) : Binder() {

    init {
        attachInterface(null, DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            IBinder.FIRST_CALL_TRANSACTION -> {
                data.enforceInterface(DESCRIPTOR)
                val updateCode = data.readInt()
                val values = data.createIntArray()
                // Float and string payloads are read but not used
                data.createFloatArray()
                data.createStringArray()
                onUpdate(updateCode, values)
                return true
            }
        }
        return super.onTransact(code, data, reply, flags)
    }

    companion object {
        private const val DESCRIPTOR = "com.syu.ipc.IRemoteModuleCallback"
    }
}
