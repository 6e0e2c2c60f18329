/*
 * Handles the TPMS service binding. On connect it registers the callback binder and then fetches
 * the current bean, passing any decoded tires to onData. If the binding dies, it is torn down and
 * re-created through bind, using the context that connect stored.
 */
package com.soldeno.remote.tablet.services.telemetry

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.soldeno.remote.tablet.services.telemetry.TpmsService.TAG
import com.soldeno.remote.tablet.services.telemetry.TpmsService.TX_GET_CURRENT
import com.soldeno.remote.tablet.services.telemetry.TpmsService.TX_REGISTER
import com.soldeno.remote.tablet.services.telemetry.TpmsService.appContext
import com.soldeno.remote.tablet.services.telemetry.TpmsService.bind
import com.soldeno.remote.tablet.services.telemetry.TpmsService.call
import com.soldeno.remote.tablet.services.telemetry.TpmsService.callback
import com.soldeno.remote.tablet.services.telemetry.TpmsService.onData
import com.soldeno.remote.tablet.services.telemetry.TpmsService.readBean
import kotlin.concurrent.thread

class TmpsServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val binder = service ?: return
        // Đăng ký callback và lấy dữ liệu hiện tại trên một luồng nền riêng.
        thread(name = "tpms-aidl", isDaemon = true) {
            runCatching {
                call(binder, TX_REGISTER) { it.writeStrongBinder(callback) }?.recycle()
                // call returns null when the service does not handle this code. In that case no
                // current state is read.
                call(binder, TX_GET_CURRENT) { }?.also { reply ->
                    if (reply.readInt() != 0) readBean(reply)?.also(onData)
                    reply.recycle()
                }
            }.onFailure { Log.w(TAG, "Gọi dịch vụ SoldenoTPMS lỗi", it) }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) = Unit
    override fun onBindingDied(name: ComponentName?) {
        // Hủy liên kết cũ rồi liên kết lại.
        val app = appContext ?: return
        // unbindService throws if this connection is no longer registered. That error is ignored
        // so that bind still runs.
        runCatching { app.unbindService(this) }
        bind(app)
    }
}
