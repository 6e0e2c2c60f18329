package com.soldeno.remote.tablet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import android.util.Log
import app.map.resolver.TimeUtils
import app.socket.DeviceEventReceiver
import app.socket.SocketConnectTask
import app.socket.SocketManager
import app.socket.UcamPreemptCheck
import app.talrero.TalreRoController
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.services.ucam.UcamPresenceMonitor
import events.UsbErrorCallback
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import app.socket.SocketService
import app.talrero.WatchTask
import app.tasks.ReporterContextTask
import com.soldeno.remote.tablet.core.PairingHelper
import com.soldeno.remote.tablet.core.ServiceRestartReceiver
import com.soldeno.remote.tablet.services.media.MediaControlService
import com.soldeno.remote.tablet.utils.FileLogger

/**
 * The app's long-running foreground service: it keeps the process alive and brings up the sockets
 * and reporters. [ACTION_ENSURE_CAMERA_TYPE] (sent by [CameraTypeTrampolineActivity] while the app
 * is in the foreground) adds the camera type, so camera sources may be opened from the background.
 */
class CameraForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /** Set by the first start-up: the camera-stream receiver and UCAM's monitor are started once. */
    private val receiversRegistered = AtomicBoolean()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FileLogger.initialize(applicationContext)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Soldeno", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Soldeno")
            .setContentText("Đang kết nối")
            .setOngoing(true)
            .build()
        if (intent?.action == ACTION_ENSURE_CAMERA_TYPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
            return START_STICKY
        }
        startForeground(NOTIFICATION_ID, notification)
        // Socket start-up runs off the main thread (WatchTask kind 1).
        Thread(WatchTask(1, SystemClock.elapsedRealtime(), this)).start()
        return START_STICKY
    }

    /** A stopped or swiped-away service asks ServiceRestartReceiver to bring the services back. */
    override fun onDestroy() {
        super.onDestroy()
        sendBroadcast(Intent(ServiceRestartReceiver.ACTION_RESTART_SERVICES).setPackage(packageName))
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        sendBroadcast(Intent(ServiceRestartReceiver.ACTION_RESTART_SERVICES).setPackage(packageName))
    }

    companion object {
        private const val CHANNEL_ID = "core_services"
        private const val NOTIFICATION_ID = 1001

        const val ACTION_ENSURE_CAMERA_TYPE = "com.soldeno.remote.tablet.action.ENSURE_CAMERA_TYPE"
        /** Starts or stops a CVBS/extra camera stream (extras `action`, `source`), as camera_open does. */
        const val ACTION_CAMERA_STREAM = "com.soldeno.remote.tablet.action.CAMERA_STREAM"

        /** Connects the sockets and starts the reporters; [since] is the start time (elapsedRealtime). */
        fun runSocketInitialization(since: Long, service: CameraForegroundService) {
            Log.i("CameraForegroundService", "socket start-up ${SystemClock.elapsedRealtime() - since} ms after start")
            SocketConnectTask(SocketService.getInstance(service), 2).run()
            val sm = SocketManager.getInstance(service)
            MediaControlService.getInstance(service).initialize()
            val tabletId = PairingHelper.getTabletId(service)
            val deviceId = PairingHelper.getPairedDeviceId(service)
            if (PairingHelper.isPaired(service) && !tabletId.isNullOrEmpty() && !deviceId.isNullOrEmpty()) {
                ReporterContextTask(service, 0, tabletId, deviceId).run()
                ReporterContextTask(service, 1, tabletId, deviceId).run()
            }
            // the camera start/stop broadcast, the A8's sharing hub, its USB errors, and UCAM's presence
            val first = service.receiversRegistered.compareAndSet(false, true)
            if (first) TimeUtils.registerEventReceiver(service, DeviceEventReceiver(sm, 0), IntentFilter(ACTION_CAMERA_STREAM))
            UvcCamera.usbErrorCallback = UsbErrorCallback(sm)
            try {
                TalreRoController.getInstance(service).start()
            } catch (e: IOException) {
                Log.e("CameraForegroundService", "A8 hub not started", e)
            }
            if (first) UcamPresenceMonitor.getInstance(service).apply {
                phoneViewingProvider = { UcamPreemptCheck(sm, 0).invoke() as Boolean }
                onUcamPreemptedForPhone = { UcamPreemptCheck(sm, 1).invoke() }
                start()
            }
        }
    }
}
