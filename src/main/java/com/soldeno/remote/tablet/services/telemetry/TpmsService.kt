package com.soldeno.remote.tablet.services.telemetry

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * Kết nối dịch vụ AIDL `com.syt.tmps.TmpsService`, đăng ký callback và chuyển dữ liệu lốp
 * nhận được tới [onData].
 */
object TpmsService {
    internal const val TAG = "TpmsService"
    private const val PKG = "com.syt.tmps"
    private const val FEATURE = "com.syt.tmps.aidl.TmpsFeature"
    internal const val CALLBACK = "com.syt.tmps.aidl.TmpsCallback"

    /**
     * These codes must match the remote interface's transaction numbers.
     */
    internal const val TX_GET_CURRENT = 15
    internal const val TX_REGISTER = 16
    internal const val CB_OPERATE_RESULT = 1
    internal const val CB_PAIR_STATUS = 2
    internal const val CB_INFO = 3

    internal var appContext: Context? = null
    internal var onData: (List<Tire>) -> Unit = {}

    internal val callback = TmpsCallbackBinder()

    private val connection = TmpsServiceConnection()

    /** Liên kết dịch vụ; trả về false nếu liên kết thất bại. */
    internal fun bind(app: Context): Boolean = runCatching {
        app.bindService(
            Intent().setComponent(ComponentName(PKG, "$PKG.TmpsService")),
            connection,
            Context.BIND_AUTO_CREATE,
        )
    }.getOrDefault(false)

    /**
     * Gửi giao dịch tới `com.syt.tmps.aidl.TmpsFeature`. Trả về reply, hoặc null nếu
     * transact không được xử lý.
     */
    internal fun call(service: IBinder, tx: Int, write: (Parcel) -> Unit): Parcel? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(FEATURE)
            write(data)
            if (!service.transact(tx, data, reply, 0)) {
                reply.recycle()
                return null
            }
            // Rethrows an exception written by the remote side, so a failed call never returns a
            // reply.
            reply.readException()
            return reply
        } catch (e: Exception) {
            reply.recycle()
            throw e
        } finally {
            data.recycle()
        }
    }

    /**
     * Đọc một `TmpsBean`: 36 số nguyên, bốn chuỗi và năm số nguyên; chỉ 36 số đầu được giải mã.
     */
    internal fun readBean(reply: Parcel): List<Tire>? = runCatching {
        val f = IntArray(36) { reply.readInt() }
        repeat(4) { reply.readString() }
        repeat(5) { reply.readInt() }
        decodeBean(f)
    }.onFailure { Log.w(TAG, "Gói TmpsBean lạ", it) }.getOrNull()

    /**
     * 36 số đầu của `TmpsBean`: 4 khối 9 số, mỗi khối một lốp theo thứ tự vị trí — áp suất
     * (kPa), nhiệt độ (°C), cờ cảnh báo, còn lại không dùng. Áp suất 0 là chưa có cảm biến:
     * lốp đó có bar NaN (gửi đi thành null).
     */
    internal fun decodeBean(f: IntArray): List<Tire> = List(4) { i ->
        val kpa = f[9 * i]
        Tire(if (kpa > 0) kpa / 100f else Float.NaN, f[9 * i + 1], f[9 * i + 2] != 0)
    }

    /**
     * Trả về false nếu chưa cài `com.syt.tmps` hoặc không liên kết được dịch vụ.
     */
    fun connect(app: Context, onData: (List<Tire>) -> Unit): Boolean {
        // getPackageInfo throws when the package is absent, which makes isSuccess false.
        val installed = runCatching { app.packageManager.getPackageInfo(PKG, 0) }.isSuccess
        if (!installed) return false
        // Both fields are set before bind because the connection callbacks read them.
        this.onData = onData
        appContext = app
        return bind(app)
    }

}
