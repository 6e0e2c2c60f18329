/*
 * Handles broadcasts in one of three ways, chosen by kind. Kind 0 reads the action and source
 * extras and queues a DispatchTask on the SocketManager's executor. Kind 1 drives the UvcCamera
 * runtime from the action extra and starts a WatchTask thread on start and resume. The remaining
 * kind reacts to USB permission results and device detach.
 */
package app.socket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import app.camera.DeviceHelper
import app.media.DispatchTask
import app.talrero.TalreRoController
import app.talrero.WatchTask
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.MainActivity

/**
 * Three roles share this receiver, chosen by kind. The target must match it (SocketManager for 0,
 * TalreRoController for 1, MainActivity otherwise) or the cast throws.
 */
class DeviceEventReceiver(private val target: Any, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // A missing action extra defaults to "start". A null intent throws on the !! here.
                val action = intent!!.getStringExtra("action") ?: "start"
                val sourceName = intent.getStringExtra("source")
                val source = DeviceHelper.sourceFromName(sourceName)
                val socketManager = target as SocketManager
                socketManager.executor.execute(DispatchTask(socketManager, action, source, 4))
            }
            1 -> {
                // Without an action extra the broadcast is ignored.
                val actionCode = intent!!.getStringExtra("action") ?: return
                val runtime = UvcCamera.f()
                // This timestamp is taken once, before the switch, and becomes the WatchTask's
                // time argument.
                val now = SystemClock.elapsedRealtime()
                // Codes other than these four are ignored.
                when (actionCode) {
                    "start" -> {
                        runtime.q()
                        Thread(WatchTask(0, now, (target as TalreRoController))).start()
                    }
                    "resume" -> {
                        // Unlike "start", resume calls nativeSetMainRuning(true) rather than q(),
                        // and then starts the same kind of watcher thread.
                        runtime.nativeSetMainRuning(true)
                        Thread(WatchTask(0, now, (target as TalreRoController))).start()
                    }
                    "pause" -> {
                        runtime.nativeSetMainRuning(false)
                    }
                    "stop" -> {
                        runtime.r()
                    }
                }
            }
            else -> {
                val action = intent?.action
                if (intent != null && "com.soldeno.remote.tablet.USB_PERMISSION" == action) {
                    // The lock on this receiver instance keeps permission results from running
                    // initUVC concurrently.
                    synchronized(this) {
                        // API 33 and later use the typed getParcelableExtra, and older releases
                        // use the untyped form.
                        val device = if (Build.VERSION.SDK_INT >= 33) {
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        } else {
                            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        }
                        // A missing permission extra counts as denied, so initUVC runs only for an
                        // explicit grant with a device present.
                        if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            (target as MainActivity).initUVC()
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                    // Nothing to do when a device is attached
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                    // Any detached USB device is forwarded without checking which device it was.
                    UvcCamera.f().onDeviceDetached()
                }
            }
        }
    }
}
