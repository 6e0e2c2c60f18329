/*
 * Runs update checks inside a foreground service whose notification is refreshed through
 * showNotification. onStartCommand routes by intent action: an installer status either opens the
 * confirmation screen or is logged, a one-shot check is launched unless checkOnceRunning is set,
 * and anything else, including the null intent of a sticky restart, starts the periodic loop if
 * none is active. All coroutines share one Main-dispatched scope that onDestroy cancels.
 * handleUpdate downloads on IO and hands the file to installApk, whose commit sends the result
 * back to this same service as ACTION_INSTALL_STATUS.
 */
package com.soldeno.remote.tablet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.soldeno.remote.tablet.core.LicenseApiClient
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Foreground service that checks for a newer build: a periodic loop ([UpdateLoopTask]) and a
 * one-shot check on [ACTION_CHECK_ONCE] ([UpdateCheckOnceTask]). Its notification shows the progress.
 */
class AutoUpdateService : Service() {

    /**
     * Uses a 15 s connect timeout and a 60 s read timeout, so a read that gets no bytes for 60 s
     * fails instead of hanging.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** True while a one-shot check runs, so a second trigger does not start another. */
    @Volatile
    var checkOnceRunning = false

    /**
     * SupervisorJob keeps one failed child from cancelling the others, so a crashed one-shot check
     * leaves the loop running; because of Main, blocking calls must switch to IO, as handleUpdate
     * does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Checked before launching, so repeated start commands keep a single loop.
     */
    private var loopJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs first on every command because an installer status arrives through
        // getForegroundService on Android O and later, and such a start must promote the service
        // to the foreground soon after.
        showNotification("Đang kiểm tra bản cập nhật...")
        if (intent?.action == ACTION_INSTALL_STATUS) {
            // The installer asks the user to confirm: its screen is in EXTRA_INTENT.
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // A service has no task of its own, so the confirmation activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (confirm != null) startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else Log.i(TAG, "Install status ${intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)}: " +
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        } else if (intent?.action == ACTION_CHECK_ONCE) {
            // The flag is only read here; a second trigger while it is true is dropped, not
            // queued.
            if (!checkOnceRunning) {
                scope.launch { UpdateCheckOnceTask(this@AutoUpdateService).run() }
            }
        } else if (loopJob?.isActive != true) {
            // Reached for any other action and for the null intent that START_STICKY delivers
            // after a restart; isActive != true covers both a missing loop and a finished one.
            loopJob = scope.launch { UpdateLoopTask(this@AutoUpdateService, this).run() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancels the loop and any one-shot check still running.
        scope.cancel()
        super.onDestroy()
    }

    /** Shows [text] in the service's foreground notification. */
    fun showNotification(text: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; registering the same ID again on each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Cập nhật ứng dụng", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Soldeno")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // Reusing NOTIFICATION_ID replaces the shown notification, so each call just changes the
        // text, and setOnlyAlertOnce keeps those updates silent.
        startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val TAG = "AutoUpdateService"
        private const val CHANNEL_ID = "auto_update"
        private const val NOTIFICATION_ID = 2001

        /** Runs one update check now instead of waiting for the loop. */
        const val ACTION_CHECK_ONCE = "com.soldeno.remote.tablet.action.CHECK_UPDATE"

        /** The install session's status (PackageInstaller.EXTRA_STATUS ...). */
        const val ACTION_INSTALL_STATUS = "com.soldeno.remote.tablet.action.INSTALL_STATUS"

        fun hasInternet(service: AutoUpdateService): Boolean =
            try {
                val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A missing active network and missing capabilities both end in false, and any
                // exception also gives false.
                cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } catch (_: Exception) {
                false
            }

        /** Downloads the new APK, then installs it. */
        suspend fun handleUpdate(service: AutoUpdateService, update: UpdateInfo) {
            val apkPath = withContext(Dispatchers.IO) { ApkDownloadTask(service, update).run() }
            // A null path from the download means no install is attempted; the failure is only
            // logged.
            if (apkPath == null) {
                Log.e(TAG, "Download of ${update.version} failed: ${update.apkUrl}")
                return
            }
            installApk(service, apkPath)
        }

        /**
         * Installs the APK through a PackageInstaller session; the installer's status comes back to
         * this service as [ACTION_INSTALL_STATUS].
         */
        private fun installApk(service: AutoUpdateService, apkPath: String) {
            val installer = service.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            // The session is created, the APK bytes are written under one name, then fsync
            // persists all of them before commit reads them.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, File(apkPath).length()).use { out ->
                    File(apkPath).inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val status = Intent(service, AutoUpdateService::class.java).setAction(ACTION_INSTALL_STATUS)
                // FLAG_MUTABLE lets the installer add EXTRA_STATUS and EXTRA_INTENT to the
                // delivered intent, and using the session ID as request code gives each session
                // its own PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                val sender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PendingIntent.getForegroundService(service, sessionId, status, flags)
                } else {
                    PendingIntent.getService(service, sessionId, status, flags)
                }
                session.commit(sender.intentSender)
            }
        }

        /** Verifies the stored licence and tells the user when the server refuses it (401/403). */
        suspend fun checkLicenseAndNotifyIfInvalid(service: AutoUpdateService) {
            val token = service.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
                .getString("license_token", null)
            // With no stored token there is nothing to verify, and no request is made.
            if (token.isNullOrEmpty()) return
            val result = withContext(Dispatchers.IO) { LicenseApiClient.verifyLicense(service, token) }
            // Only 401 and 403 raise the notification; other codes, including server errors, are
            // ignored here.
            if (result.statusCode == 401 || result.statusCode == 403) {
                service.showNotification(result.message ?: "License không còn hợp lệ")
            }
        }
    }
}
