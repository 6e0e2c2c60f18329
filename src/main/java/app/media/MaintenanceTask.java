package app.media;

import app.camera.DeviceHelper;
import app.obralin.ExtraCameraStreamer;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService;
import com.soldeno.remote.tablet.services.telemetry.TelemetryReporter;
import com.soldeno.remote.tablet.services.tracking.TrackingReporter;
import com.soldeno.remote.tablet.services.tracking.TrackingReporter$listenScreen$r$1;
import com.soldeno.remote.tablet.services.webrtc.LiveKitRoomCache;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import livekit.org.webrtc.EglBase10Impl;
import livekit.org.webrtc.EglBase14Impl;

/** A reusable Runnable whose work is selected by {@link #kind}. */
public final class MaintenanceTask implements Runnable {
    public final int kind;

    public MaintenanceTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    MediaNotificationListenerService service = MediaNotificationListenerService.instance;
                    if (service != null) {
                        service.refresh(false);
                    }
                    return;
                }
            case 1:
                TelemetryReporter.runPeriodicReport();
                return;
            case 2:
                TelemetryReporter.runInitialReport();
                return;
            case 3:
                TelemetryReporter.runReconnect();
                return;
            case 4:
                TelemetryReporter.runCleanup();
                return;
            case 5:
                TrackingReporter.runPeriodicReport();
                return;
            case 6:
                TrackingReporter.runInitialReport();
                return;
            case 7:
                TrackingReporter.runReconnect();
                return;
            case 8:
                TrackingReporter.runCleanup();
                return;
            case 9:
                TrackingReporter$listenScreen$r$1.onScreenCheck();
                return;
            case 10:
                // Does nothing.
                return;
            case 11:
                LiveKitRoomCache.clearExpired();
                return;
            case 12:
                EglBase10Impl.EglConnection.b();
                return;
            case 13:
                EglBase14Impl.EglConnection.b();
                return;
            case 14:
                try {
                    UvcCamera camera = UvcCamera.getInstance();
                    if (!camera.initialized) {
                        Log.e("CameraSettingsService", " [SETTINGS] Camera not initialized, cannot format TF card");
                    } else {
                        byte[] response = new byte[16];
                        int result = camera.sendCommand(66, 24, 0, 0, 16, response);
                        String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                        if (result <= 0 || !StringsKt.b(text, "Success")) {
                            Log.e("CameraSettingsService",
                                    " [SETTINGS]  Failed to format TF card. Result: " + result + ", Response: " + text);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CameraSettingsService", " [SETTINGS]  Error formatting TF card", e);
                }
                return;
            case 15:
                new Thread(new MaintenanceTask(16)).start();
                return;
            case 16:
                ExtraCameraStreamer.instance.announce("h\u1ebft gi\u1edd gi\u1eef \u1ea5m");
                return;
            default:
                // Restarts the stream; a failure is only logged.
                try {
                    DeviceHelper.sendCommand("stop");
                    DeviceHelper.sendCommand("start");
                } catch (Throwable e) {
                    Log.w("Oem360Rtsp", "renew failed", e);
                }
                return;
        }
    }
}
