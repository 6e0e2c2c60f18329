/*
 * Bundles several unrelated jobs behind one Runnable, with kind choosing the job: refreshing the
 * active media listener, formatting the camera's TF card, stopping the extra stream publisher, or
 * restarting a stream with stop and start commands. Kind 15 does no work itself but starts a new
 * thread that runs kind 16.
 */
package app.media;

import app.camera.DeviceHelper;
import app.obralin.ExtraCameraStreamer;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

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
                    // Null when no listener service is active, and then nothing is refreshed.
                    MediaNotificationListenerService service = MediaNotificationListenerService.getActiveService();
                    if (service != null) {
                        service.refresh(false);
                    }
                    return;
                }
            case 10:
                // Does nothing.
                return;
            case 14:
                try {
                    UvcCamera camera = UvcCamera.f();
                    // Checking c first means an uninitialized camera only logs an error and sends
                    // nothing.
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [SETTINGS] Camera not initialized, cannot format TF card");
                    } else {
                        byte[] response = new byte[16];
                        // The 16-byte buffer receives the device's reply; the result and the reply
                        // text together decide success.
                        int result = camera.o(66, 24, 0, 0, 16, response);
                        String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                        // Success needs a positive result and a trimmed reply containing Success
                        // in that exact case; for example result 16 with the reply Failed is
                        // logged. Success itself logs nothing.
                        if (result <= 0 || !StringsKt.contains(text, "Success", false)) {
                            Log.e("CameraSettingsService",
                                    " [SETTINGS]  Failed to format TF card. Result: " + result + ", Response: " + text);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CameraSettingsService", " [SETTINGS]  Error formatting TF card", e);
                }
                return;
            case 15:
                // Runs the stop call on its own thread so the caller does not wait for it.
                new Thread(new MaintenanceTask(16)).start();
                return;
            case 16:
                ExtraCameraStreamer.stopPublishing("h\u1ebft gi\u1edd gi\u1eef \u1ea5m");
                return;
            default:
                // Restarts the stream; a failure is only logged.
                try {
                    // Stop is sent before start; any kind not matched above, such as 1 or 20,
                    // lands here.
                    DeviceHelper.sendCommand("stop");
                    DeviceHelper.sendCommand("start");
                } catch (Throwable e) {
                    Log.w("Oem360Rtsp", "renew failed", e);
                }
                return;
        }
    }
}
