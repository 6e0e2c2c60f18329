// Stand-in for the tyre-pressure service `com.syt.tmps` (component `com.syt.tmps.TmpsService`,
// interface `com.syt.tmps.aidl.TmpsFeature`) as far as TpmsService uses it. Bind it in a test with
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(cn), cn,
// TmpsFeature()), cn = ComponentName("com.syt.tmps", "com.syt.tmps.TmpsService"), and install a
// package "com.syt.tmps". A run gives the `TmpsBean`'s 36 ints with update: tx 15 answers the
// last ones, and each update is pushed to the callback registered with tx 16
// (`com.syt.tmps.aidl.TmpsCallback` tx 3).
package com.syt.tmps

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

class TmpsFeature : Binder() {
    private var callback: IBinder? = null
    private var bean: IntArray? = null

    init { attachInterface(null, "com.syt.tmps.aidl.TmpsFeature") }

    /** tx 16 stores the callback; tx 15 answers the current bean (int 0 when there is none). */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 15 && code != 16) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.syt.tmps.aidl.TmpsFeature")
        reply?.writeNoException()
        if (code == 16) synchronized(this) { callback = data.readStrongBinder() }
        else synchronized(this) { bean }.let { if (reply != null) writeBean(reply, it) }
        return true
    }

    /** Stores the bean's 36 ints and pushes them to the registered callback. */
    fun update(ints: IntArray) {
        val cb = synchronized(this) { bean = ints; callback } ?: return
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.syt.tmps.aidl.TmpsCallback")
            writeBean(data, ints)
            cb.transact(3, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }

    /** A present flag, then the bean: 36 ints, 4 strings, 5 ints. */
    private fun writeBean(p: Parcel, ints: IntArray?) {
        if (ints == null) return p.writeInt(0)
        p.writeInt(1)
        for (i in 0 until 36) p.writeInt(ints.getOrElse(i) { 0 })
        repeat(4) { p.writeString(null) }
        repeat(5) { p.writeInt(0) }
    }
}
