/*
 * Drives a Compose screen switch from the screen state: setContent reads screen.value and renders
 * the matching screen, so any write through setScreen swaps it. onCreate registers the USB
 * receiver and asks for USB access before building the UI, and onDestroy unregisters the receiver.
 * Once the licence is accepted, checkPermissionsAndStart picks the first unmet permission step and
 * allowPermissionStep opens the request or settings page for it. Both the permission result and
 * onResume run the check again until every step passes, and the flow then ends at pairing or at
 * the connected screen.
 */
package com.soldeno.remote.tablet

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.map.resolver.TimeUtils
import app.socket.DeviceEventReceiver
import app.camera2.CameraSettingsService
import app.camera2.CameraSettingsTask
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.core.KeepAliveHelper
import com.soldeno.remote.tablet.core.LicenseItem
import com.soldeno.remote.tablet.core.NotificationListenerPermissionHelper
import com.soldeno.remote.tablet.core.PairingHelper
import com.soldeno.remote.tablet.core.RequiredPermissions
import com.soldeno.remote.tablet.ui.screens.ConnectedScreen
import com.soldeno.remote.tablet.ui.screens.LicenseEnterScreen
import com.soldeno.remote.tablet.ui.screens.LicenseForgotScreen
import com.soldeno.remote.tablet.ui.screens.LicenseListScreen
import com.soldeno.remote.tablet.ui.screens.LicenseVerifyCodeScreen
import com.soldeno.remote.tablet.ui.screens.PairingScreen
import com.soldeno.remote.tablet.ui.screens.PermissionScreen
import com.soldeno.remote.tablet.ui.screens.PermissionStep
import com.soldeno.remote.tablet.ui.screens.SplashScreen
import com.soldeno.remote.tablet.ui.theme.SoldenoTheme
import com.soldeno.remote.tablet.utils.FileLogger

/**
 * Hosts every screen. The state names are those the licence callbacks use: statusText holds the
 * e-mail, errorMessage the licence code, showUpdateDialog the activate flag, missingPermissions the
 * licence list, pendingMessage the activate token, updateInfo the busy licence and usbState the
 * list's error.
 */
class MainActivity : ComponentActivity() {
    /**
     * Starts on Splash; because it is Compose state, every write recomposes setContent.
     */
    val screen = mutableStateOf(LicenseScreen.Splash)
    val statusText: MutableState<String?> = mutableStateOf(null)
    val errorMessage: MutableState<String?> = mutableStateOf(null)
    val showUpdateDialog = mutableStateOf(false)
    /**
     * A plain field, not state, so changing it triggers no recomposition.
     */
    var sessionActive = false
    val missingPermissions = mutableStateOf<List<LicenseItem>>(emptyList())
    /**
     * Also a plain field like sessionActive, so the screens do not observe it.
     */
    var pendingMessage: String? = null
    val updateInfo: MutableState<String?> = mutableStateOf(null)
    val usbState: MutableState<String?> = mutableStateOf(null)

    /**
     * Written only in checkPermissionsAndStart and read by PermissionScreen and
     * allowPermissionStep.
     */
    private val permissionStep = mutableStateOf(PermissionStep.Runtime)
    private val permissionBlocked = mutableStateOf(false)
    private val runtimeLabels = mutableStateOf<List<String>>(emptyList())
    /**
     * Set up in a property initializer, so it exists before the activity starts, as the result API
     * requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // A permission still missing without a rationale was denied for good: only the settings help
            permissionBlocked.value =
                RequiredPermissions.missingRuntime(this).any { p -> !shouldShowRequestPermissionRationale(p) }
            // The recheck after the result either moves on to the next step or stays on Runtime
            // with the blocked flag set.
            checkPermissionsAndStart()
        }

    /**
     * Registered in onCreate for USB_PERMISSION plus device attach and detach, and unregistered in
     * onDestroy.
     */
    private val usbReceiver = DeviceEventReceiver(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileLogger.initialize(applicationContext)
        TimeUtils.registerDeviceReceiver(this, usbReceiver, IntentFilter(USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        })
        // Runs before setContent, and devices that already have permission reach initUVC at once.
        requestUsbPermission()
        setContent {
            SoldenoTheme {
                when (screen.value) {
                    LicenseScreen.Splash -> SplashScreen(onNavigateToNext = ActivityAction(this, 0))
                    LicenseScreen.LicenseEnter -> LicenseEnterScreen(
                        onQuickActivated = LicenseCallback(this, 1),
                        onActivateSuccess = LicenseResultHandler(this, 0),
                        onForgotLicense = ActivityAction(this, 4),
                    )
                    LicenseScreen.LicenseForgot -> LicenseForgotScreen(
                        onForgotSuccess = LicenseCallback(this, 2),
                        onBack = ActivityAction(this, 2),
                    )
                    // A null e-mail is passed as an empty string, while a null licence code is
                    // passed on as null.
                    LicenseScreen.LicenseVerifyCode -> LicenseVerifyCodeScreen(
                        email = statusText.value ?: "",
                        isActivate = showUpdateDialog.value,
                        licenseCode = errorMessage.value,
                        onActivateSuccess = LicenseCallback(this, 3),
                        onForgotSuccess = LicenseResultHandler(this, 1),
                        onBack = ActivityAction(this, 1),
                    )
                    LicenseScreen.LicenseList -> LicenseListScreen(
                        email = statusText.value ?: "",
                        licenses = missingPermissions.value,
                        onBack = ActivityAction(this, 5),
                        onUseLicense = LicenseCallback(this, 0),
                        busyCode = updateInfo.value,
                        errorMessage = usbState.value,
                    )
                    // blocked counts only on the Runtime step, so a leftover permissionBlocked has
                    // no effect once the flow reaches Overlay or NotificationListener.
                    LicenseScreen.Permission -> PermissionScreen(
                        step = permissionStep.value,
                        runtimeLabels = runtimeLabels.value,
                        blocked = permissionBlocked.value && permissionStep.value == PermissionStep.Runtime,
                        onAllow = ::allowPermissionStep,
                        onLater = ActivityAction(this, 6),
                        onOpenAppSettings = OpenAppSettings(this),
                    )
                    LicenseScreen.Pairing -> PairingScreen(context = this, onPairingSuccess = ActivityAction(this, 3))
                    LicenseScreen.Connected -> ConnectedScreen()
                }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    /** Asks for each attached USB device; the grant comes back to [usbReceiver] as USB_PERMISSION. */
    private fun requestUsbPermission() {
        // Without a USB service there is no request and no camera start.
        val usb = getSystemService(Context.USB_SERVICE) as UsbManager? ?: return
        // One PendingIntent with request code 0 serves every device; FLAG_MUTABLE lets the system
        // add the device and grant extras to the broadcast, and setPackage keeps the broadcast
        // inside the app.
        val grant = PendingIntent.getBroadcast(
            this, 0, Intent(USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE,
        )
        // initUVC runs once for each device that already has permission, so two such devices call
        // it twice; the others wait for the USB_PERMISSION broadcast.
        usb.deviceList.values.forEach { device ->
            if (usb.hasPermission(device)) initUVC() else usb.requestPermission(device, grant)
        }
    }

    /** USB access granted: open the dashcam. */
    fun initUVC() {
        UvcCamera.f().i(this)
        // the opened A8 gets the tablet's time
        if (UvcCamera.f().c) CameraSettingsService.getInstance(this).let { it.previewExecutor.execute(CameraSettingsTask(it, 2)) }
    }

    override fun onResume() {
        super.onResume()
        // Back from the overlay or notification-access settings: look at the steps again
        if (screen.value == LicenseScreen.Permission) checkPermissionsAndStart()
    }

    fun setScreen(s: LicenseScreen) {
        screen.value = s
    }

    /** Walks the permission steps still open, then goes on to pairing or the connected screen. */
    fun checkPermissionsAndStart() {
        // Only the notification-listener step can be skipped, through the
        // notificationPermissionSkipped preference; the runtime and overlay steps cannot.
        val prefs = getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
        // distinct drops repeated labels when several missing permissions share one, and the list
        // is recomputed on every call.
        runtimeLabels.value = RequiredPermissions.labels(RequiredPermissions.missingRuntime(this)).distinct()
        // The first unmet step wins, in fixed order: runtime, overlay, notification listener. For
        // example, with all runtime permissions granted, overlay missing and the listener off, the
        // result is Overlay; with everything met it is null and the flow moves on.
        val step = when {
            RequiredPermissions.missingRuntime(this).isNotEmpty() -> PermissionStep.Runtime
            !RequiredPermissions.overlayGranted(this) -> PermissionStep.Overlay
            !NotificationListenerPermissionHelper.isEnabled(this) &&
                !prefs.getBoolean("notificationPermissionSkipped", false) -> PermissionStep.NotificationListener
            else -> null
        }
        if (step != null) {
            permissionStep.value = step
            setScreen(LicenseScreen.Permission)
            return
        }
        // Core services start only when the device is paired and KeepAliveHelper reports it
        // eligible; a paired but ineligible device still reaches Connected without them.
        val paired = PairingHelper.isPaired(this)
        if (paired && KeepAliveHelper.isEligible(this)) KeepAliveHelper.startCoreServices(this)
        setScreen(if (paired) LicenseScreen.Connected else LicenseScreen.Pairing)
    }

    private fun allowPermissionStep() {
        when (permissionStep.value) {
            // Asks only for permissions still missing, and the answer comes back to
            // permissionLauncher's callback.
            PermissionStep.Runtime -> permissionLauncher.launch(RequiredPermissions.missingRuntime(this).toTypedArray())
            // Settings pages return no result here; onResume picks up the change when the user
            // comes back.
            PermissionStep.Overlay -> startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            )
            PermissionStep.NotificationListener -> startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
    }

    companion object {
        /**
         * The PendingIntent in requestUsbPermission and the receiver filter in onCreate both use
         * this action.
         */
        const val USB_PERMISSION = "com.soldeno.remote.tablet.USB_PERMISSION"

        /** The licence is in order: the permission steps, then pairing. */
        fun checkPairing(activity: MainActivity) {
            // Does the same as calling checkPermissionsAndStart directly.
            activity.checkPermissionsAndStart()
        }
    }
}
