/*
 * Runs the service's background update loop: it deletes earlier APK files, waits ten seconds, then
 * checks repeatedly while the scope is active. A found update goes to handleUpdate and ends the
 * loop; no update runs a license check and waits thirty minutes; missing internet or an error
 * retries after thirty seconds. The service stops itself however run exits.
 */
package com.soldeno.remote.tablet

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class UpdateLoopTask(
    private val service: AutoUpdateService,
    private val scope: CoroutineScope,
) {
    suspend fun run() {
        try {
            try {
                val dir = service.filesDir
                // listFiles returns null when the directory cannot be listed, so ?. skips cleanup;
                // each delete has its own try so one failure does not stop the rest.
                dir.listFiles(ApkFileFilter())?.forEach { file ->
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        // best-effort cleanup
                    }
                }
            } catch (e: Exception) {
                // best-effort cleanup
            }
            delay(10000)

            // isActive is read once per pass; cancellation during a delay exits through the
            // finally block as well.
            while (scope.isActive) {
                // Wait before the next check; failures and missing internet retry sooner
                var delayMillis = 30000L
                try {
                    if (!AutoUpdateService.hasInternet(service)) {
                        service.showNotification("Không có internet, đợi kết nối lại...")
                    } else {
                        service.showNotification("Đang kiểm tra bản cập nhật...")
                        val update = withContext(Dispatchers.IO) {
                            UpdateChecker(service).check()
                        }

                        if (update != null) {
                            service.showNotification("Tìm thấy bản mới ${update.version}, đang cập nhật...")
                            AutoUpdateService.handleUpdate(service, update)
                            // break skips the trailing delay, so finally stops the service right
                            // after handleUpdate returns.
                            break
                        } else {
                            service.showNotification("Ứng dụng đang ở phiên bản mới nhất")
                            AutoUpdateService.checkLicenseAndNotifyIfInvalid(service)
                            // 30 * 60 * 1000 gives 1,800,000 ms, thirty minutes, replacing the
                            // 30,000 ms retry wait.
                            delayMillis = 30 * 60 * 1000L
                        }
                    }
                } catch (e: Exception) {
                    Log.e("AutoUpdateService", "Error in update loop: ${e.message}", e)
                    service.showNotification("Lỗi khi kiểm tra cập nhật, sẽ thử lại sau")
                }
                delay(delayMillis)
            }
        } finally {
            service.stopSelf()
        }
    }
}
