package com.soldeno.remote.tablet.services.telemetry

import android.content.Context
import android.util.Log

/**
 * Thu thập dữ liệu lốp cho [TelemetryReporter]: 4 ô theo thứ tự vị trí (null = chưa có số
 * liệu), lấy từ app TPMS `com.syt.tmps` qua [TpmsService].
 */
object CarTpms {
    private const val TAG = "CarTpms"

    @Volatile
    var tires: List<Tire?> = List(4) { null }
        private set

    @Volatile
    private var connected = false

    /** Gọi lại được nhiều lần; chỉ liên kết dịch vụ một lần khi đã thành công. */
    fun start(app: Context) {
        if (connected) return
        connected = TpmsService.connect(app) { list -> tires = List(4) { list.getOrNull(it) } }
        if (!connected) Log.w(TAG, "Không có dịch vụ com.syt.tmps")
    }
}
