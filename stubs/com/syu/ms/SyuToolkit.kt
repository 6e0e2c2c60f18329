// Stand-in for the SYU head-unit service `com.syu.ms` (component `app.ToolkitService`, interface
// `com.syu.ipc.IRemoteToolkit`) as far as CarCanbus and the CVBS channel use it. Bind it in a test with
// ShadowApplication.setComponentNameAndServiceForBindService(ComponentName("com.syu.ms",
// "app.ToolkitService"), SyuToolkit()); values pushed with SyuToolkit.Module.update reach every
// callback registered for that id.
package com.syu.ms

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

class SyuToolkit : Binder() {
    private val modules = HashMap<Int, Module>()

    init { attachInterface(null, "com.syu.ipc.IRemoteToolkit") }

    @Synchronized
    fun module(number: Int): Module = modules.getOrPut(number) { Module() }

    /** tx 1: the module binder for the number read. */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.syu.ipc.IRemoteToolkit")
        val m = module(data.readInt())
        reply?.writeNoException()
        reply?.writeStrongBinder(m)
        return true
    }

    /** `com.syu.ipc.IRemoteModule`: tx 3 registers a callback for an id. */
    class Module : Binder() {
        private val callbacks = HashMap<Int, MutableList<IBinder>>()
        private val values = HashMap<Int, IntArray>()

        init { attachInterface(null, "com.syu.ipc.IRemoteModule") }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == 1 && channelCommand(data)) return true
            if (code != 3) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.syu.ipc.IRemoteModule")
            val cb = data.readStrongBinder() ?: return true
            val id = data.readInt()
            val current = synchronized(this) {
                callbacks.getOrPut(id) { ArrayList() }.add(cb)
                values[id]
            }
            // A new callback gets the current value at once.
            current?.let { send(cb, id, it) }
            reply?.writeNoException()
            return true
        }

        /**
         * tx 1 command 22 `[channel, target]` switches the camera input: reported as id 68
         * `[channel, open]`, 69 `[signal]` and, when opened, 70 `[channel]`. Other commands: false.
         */
        private fun channelCommand(data: Parcel): Boolean {
            val start = data.dataPosition()
            data.enforceInterface("com.syu.ipc.IRemoteModule")
            val ints = if (data.readInt() == 22) data.createIntArray() else null
            if (ints == null || ints.size < 2) {
                data.setDataPosition(start)
                return false
            }
            val open = ints[1] == ints[0]
            update(68, intArrayOf(ints[0], if (open) 1 else 0))
            update(69, intArrayOf(if (open) 1 else 0))
            if (open) update(70, intArrayOf(ints[0]))
            return true
        }

        /** Stores the value of [id] and sends it to its callbacks. */
        fun update(id: Int, ints: IntArray) {
            val targets = synchronized(this) {
                values[id] = ints
                callbacks[id].orEmpty().toList()
            }
            for (cb in targets) send(cb, id, ints)
        }

        private fun send(cb: IBinder, id: Int, ints: IntArray) {
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.syu.ipc.IRemoteModuleCallback")
                data.writeInt(id)
                data.writeIntArray(ints)
                data.writeFloatArray(null)
                data.writeStringArray(null)
                cb.transact(1, data, null, IBinder.FLAG_ONEWAY)
            } finally {
                data.recycle()
            }
        }
    }
}
