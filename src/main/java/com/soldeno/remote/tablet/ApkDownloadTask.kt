/*
 * Downloads the update's APK with the service's OkHttp client into its files directory and returns
 * the saved file's absolute path, or null on an unsuccessful status or any exception.
 */
package com.soldeno.remote.tablet

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Request

internal class ApkDownloadTask(
    private val service: AutoUpdateService,
    private val update: UpdateInfo,
) {
    suspend fun run(): String? =
        try {
            val downloadDir = service.filesDir
            // Minute resolution means two downloads in the same minute share one name, and
            // FileOutputStream overwrites the earlier file.
            val timestamp =
                SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
                    .format(Date())
            val apkFile = File(downloadDir, "soldeno_remote_car_$timestamp.apk")
            val request = Request.Builder().url(update.apkUrl).build()
            // execute blocks the calling thread until the response arrives, and run does not
            // switch dispatcher itself.
            val response = service.httpClient.newCall(request).execute()
            response.use {
                if (!it.isSuccessful) {
                    return null
                }
                it.body?.byteStream()?.use { input ->
                    FileOutputStream(apkFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            apkFile.absolutePath
        } catch (e: Exception) {
            null
        }
}
