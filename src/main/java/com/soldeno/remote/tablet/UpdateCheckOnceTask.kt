/*
 * Performs one update check for the service and reports each stage as a notification. Without
 * internet it only reports that; otherwise UpdateChecker runs on the IO dispatcher and a found
 * update goes to AutoUpdateService.handleUpdate. checkOnceRunning stays true for the whole run and
 * is reset in finally, on success, exception or cancellation alike.
 */
package com.soldeno.remote.tablet

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateCheckOnceTask(
    private val service: AutoUpdateService,
) {
    suspend fun run() {
        service.checkOnceRunning = true
        try {
            if (AutoUpdateService.hasInternet(service)) {
                service.showNotification("Đang kiểm tra bản cập nhật...")
                val update = withContext(Dispatchers.IO) {
                    UpdateChecker(service).check()
                }
                if (update != null) {
                    service.showNotification("Tìm thấy bản mới ${update.version}, đang cập nhật...")
                    AutoUpdateService.handleUpdate(service, update)
                } else {
                    service.showNotification("Ứng dụng đang ở phiên bản mới nhất")
                }
            } else {
                Log.w("AutoUpdateService", "runUpdateCheckOnce(pairing_update_control): no internet")
                service.showNotification("Không có internet, không thể kiểm tra cập nhật")
            }
        } catch (e: Exception) {
            Log.e("AutoUpdateService", "runUpdateCheckOnce(pairing_update_control) failed: ${e.message}", e)
            service.showNotification("Lỗi khi kiểm tra cập nhật")
        } finally {
            service.checkOnceRunning = false
        }
    }
}
