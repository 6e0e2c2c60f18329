package com.soldeno.remote.tablet.services.telemetry

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * Số liệu CAN mới nhất cho [TelemetryReporter] (null = chưa đọc được), lấy từ dịch vụ
 * head unit SYU `com.syu.ms` (`app.ToolkitService`): xin module canbus qua
 * `IRemoteToolkit`, đăng ký callback `IRemoteModuleCallback` cho từng mã giá trị.
 *
 * Số module canbus và các mã giá trị không có trong mã nguồn: [CANBUS_MODULE] và các mã
 * `ID_*` dưới đây cần đối chiếu trên máy thật.
 */
object CarCanbus {
    private const val TAG = "CarCanbus"

    const val CANBUS_MODULE = 7
    const val ID_BATTERY = 1
    const val ID_RANGE_KM = 2
    const val ID_SPEED_KMH = 3
    const val ID_GEAR = 4

    /** Cấp số theo giá trị mã [ID_GEAR]. */
    private val GEARS = arrayOf("P", "R", "N", "D")

    @Volatile var battery: Int? = null
        private set
    @Volatile var rangeKm: Int? = null
        private set
    @Volatile var speedKmh: Int? = null
        private set
    @Volatile var gear: String? = null
        private set

    @Volatile private var bound = false

    private val callback = object : Binder() {
        init { attachInterface(null, "com.syu.ipc.IRemoteModuleCallback") }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 1) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.syu.ipc.IRemoteModuleCallback")
            val id = data.readInt()
            val ints = data.createIntArray()
            data.createFloatArray()
            data.createStringArray()
            val v = ints?.firstOrNull() ?: return true
            when (id) {
                ID_BATTERY -> battery = v
                ID_RANGE_KM -> rangeKm = v
                ID_SPEED_KMH -> speedKmh = v
                ID_GEAR -> gear = GEARS.getOrNull(v)
            }
            return true
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val toolkit = service ?: return
            Thread({
                runCatching {
                    val module = remoteModule(toolkit) ?: error("no canbus module")
                    for (id in intArrayOf(ID_BATTERY, ID_RANGE_KM, ID_SPEED_KMH, ID_GEAR)) register(module, id)
                }.onFailure { Log.w(TAG, "canbus module failed", it) }
            }, "canbus-syu").start()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            battery = null; rangeKm = null; speedKmh = null; gear = null
        }
    }

    /** `IRemoteToolkit` tx 1 with the module number returns the module binder. */
    private fun remoteModule(toolkit: IBinder): IBinder? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteToolkit")
            data.writeInt(CANBUS_MODULE)
            if (!toolkit.transact(1, data, reply, 0)) return null
            reply.readException()
            return reply.readStrongBinder()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /** `IRemoteModule` tx 3 (one-way) registers [callback] for one value id. */
    private fun register(module: IBinder, id: Int) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteModule")
            data.writeStrongBinder(callback)
            data.writeInt(id)
            data.writeInt(1)
            module.transact(3, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }

    /** Liên kết dịch vụ SYU một lần; máy không có `com.syu.ms` thì các giá trị giữ null. */
    fun start(app: Context) {
        if (bound) return
        bound = runCatching {
            app.bindService(
                Intent("com.syu.ms.toolkit").setComponent(ComponentName("com.syu.ms", "app.ToolkitService")),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        }.getOrDefault(false)
        if (!bound) Log.w(TAG, "Không liên kết được com.syu.ms")
    }
}
