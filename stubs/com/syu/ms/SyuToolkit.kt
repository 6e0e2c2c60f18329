// Stand-in for the SYU head-unit service `com.syu.ms` (component `app.ToolkitService`, interface
// `com.syu.ipc.IRemoteToolkit`) as far as CarCanbus, SoundClient and the CVBS channel use it. Bind it in a test with
// ShadowApplication.setComponentNameAndServiceForBindService(ComponentName("com.syu.ms",
// "app.ToolkitService"), SyuToolkit()); values pushed with SyuToolkit.Module.update reach every
// callback registered for that id. The sound module (4) applies the values sent to it to its level
// (id 2) and reports the new level, later, as the real one-way service does.
package com.syu.ms

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class SyuToolkit : Binder() {
    private val modules = HashMap<Int, Module>()

    init { attachInterface(null, "com.syu.ipc.IRemoteToolkit") }

    @Synchronized
    fun module(number: Int): Module = modules.getOrPut(number) { Module(number) }

    /** tx 1: the module binder for the number read. */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.syu.ipc.IRemoteToolkit")
        val m = module(data.readInt())
        reply?.writeNoException()
        reply?.writeStrongBinder(m)
        return true
    }

    /** `com.syu.ipc.IRemoteModule`: tx 1 takes a value, tx 3 registers a callback for an id. */
    class Module(private val number: Int) : Binder() {
        private val callbacks = HashMap<Int, MutableList<IBinder>>()
        private val values = HashMap<Int, IntArray>()
        private val replies = Executors.newSingleThreadExecutor()
        private var beforeMute: Int? = null

        /** Every value sent with tx 1: (cmd, ints). */
        val sent = CopyOnWriteArrayList<Pair<Int, IntArray?>>()

        init { attachInterface(null, "com.syu.ipc.IRemoteModule") }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == 1) {
                data.enforceInterface("com.syu.ipc.IRemoteModule")
                val cmd = data.readInt()
                val ints = data.createIntArray()
                data.createFloatArray()
                data.createStringArray()
                sent.add(cmd to ints)
                val v = ints?.firstOrNull()
                if (cmd == 22 && ints != null && ints.size >= 2) switchChannel(ints[0], ints[1])
                else if (number == SOUND && v != null) setLevel(v)
                return true
            }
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

        /** Sound level (id 2): 0..100 sets it, -1/-2 step it up/down, -5 toggles mute. */
        private fun setLevel(v: Int) {
            val level = synchronized(this) {
                val now = values[LEVEL]?.firstOrNull() ?: 0
                val next = when (v) {
                    in 0..100 -> v
                    -1 -> minOf(now + 1, 100)
                    -2 -> maxOf(now - 1, 0)
                    -5 -> if (now > 0) 0.also { beforeMute = now } else beforeMute ?: now
                    else -> return
                }
                if (next > 0) beforeMute = null
                values[LEVEL] = intArrayOf(next)
                next
            }
            replies.execute { update(LEVEL, intArrayOf(level)) }
        }

        /**
         * tx 1 command 22 `[channel, target]` switches the camera input: reported as id 68
         * `[channel, open]`, 69 `[signal]` and, when opened, 70 `[channel]`.
         */
        private fun switchChannel(channel: Int, target: Int) {
            val open = target == channel
            update(68, intArrayOf(channel, if (open) 1 else 0))
            update(69, intArrayOf(if (open) 1 else 0))
            if (open) update(70, intArrayOf(channel))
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

    private companion object {
        const val SOUND = 4
        const val LEVEL = 2
    }
}
