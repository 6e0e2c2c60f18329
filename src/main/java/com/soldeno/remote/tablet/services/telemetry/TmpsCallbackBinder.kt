/*
 * Binder passed to the TPMS service so that the service can push updates back into this process.
 * Each handled call checks the callback interface token first. Operate-result and pair-status
 * calls are read and then dropped. Info calls decode a bean and pass the tire list to whichever
 * onData handler is current at that moment.
 */
package com.soldeno.remote.tablet.services.telemetry

import android.os.Binder
import android.os.Parcel
import com.soldeno.remote.tablet.services.telemetry.TpmsService.CALLBACK
import com.soldeno.remote.tablet.services.telemetry.TpmsService.CB_INFO
import com.soldeno.remote.tablet.services.telemetry.TpmsService.CB_OPERATE_RESULT
import com.soldeno.remote.tablet.services.telemetry.TpmsService.CB_PAIR_STATUS
import com.soldeno.remote.tablet.services.telemetry.TpmsService.onData
import com.soldeno.remote.tablet.services.telemetry.TpmsService.readBean

/** Callback `TmpsCallback` nhận gói `TmpsBean` từ dịch vụ. */
internal class TmpsCallbackBinder : Binder() {
    init {
        attachInterface(null, CALLBACK)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            CB_OPERATE_RESULT -> {
                data.enforceInterface(CALLBACK); data.readString()
            }

            CB_PAIR_STATUS -> {
                data.enforceInterface(CALLBACK); data.readString(); data.readString()
            }

            CB_INFO -> {
                data.enforceInterface(CALLBACK)
                // A zero int marks an absent bean, so nothing is read. A bean that fails to decode
                // gives null and is skipped.
                if (data.readInt() != 0) readBean(data)?.also(onData)
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
        reply?.writeNoException()
        return true
    }
}
