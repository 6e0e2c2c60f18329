/*
 * Runs one of three jobs for a CameraSettingsService, chosen by action: releasing the camera while
 * holding the service's cameraMonitor, resetting the camera through UvcCamera and then bringing it
 * back with bounded retries, or calling the owner's syncTime. The reset path sends a command
 * through o and checks the reply. It then waits, calls n, and loops calling i with the owner's
 * context until field c turns true or 20 attempts are used. Every outcome is logged rather than
 * thrown, so run never reports failure to its caller.
 */
package app.camera2;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class CameraSettingsTask implements Runnable {

    public final int action; // 0=release under the owner's monitor, 1=reset camera settings, other=syncTime
    public final CameraSettingsService owner;

    /**
     * Any action other than 0 or 1 makes run call syncTime.
     */
    public CameraSettingsTask(CameraSettingsService owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    // Constructeur pour l’action 0 ; le nom n’est pas utilisé
    public CameraSettingsTask(String name, CameraSettingsService owner) {
        this.action = 0;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Each case ends in return; without it control would fall into the next case, so a release
        // would also run the reset and a reset would also call syncTime.
        switch (this.action) {
            case 0:
                CameraSettingsService service = this.owner;
                // Holding cameraMonitor keeps releaseCamera from overlapping any other code that
                // synchronizes on the same monitor.
                synchronized (service.cameraMonitor) {
                    service.releaseCamera();
                }
                return;
            case 1:
                CameraSettingsService settingsOwner = this.owner;
                try {
                    UvcCamera camera = UvcCamera.f();
                    // Nothing is sent unless field c is true; otherwise the task logs and stops.
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [SETTINGS] Camera not initialized, cannot reset settings");
                        return;
                    } else {
                        byte[] response = new byte[64];
                        // The reply buffer holds 64 bytes and the same 64 is passed as the length
                        // to o, so the two must change together.
                        int result = camera.o(66, 211, 0, 0, 64, response);

                        String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                        // The reply is decoded as UTF-8 and trimmed. The reset counts only if o
                        // returned a positive value and the text contains Success, so a positive
                        // result with any other reply still takes the failure branch.
                        if (result > 0 && text.contains("Success")) {
                            try {
                                // Waits 3 s before n and 1 s after it, so a successful reset
                                // blocks this thread at least 4 s before the first reinit attempt.
                                Thread.sleep(3000L);
                                camera.n();
                                Thread.sleep(1000L);
                                camera.b = 200;
                                int attempt = 0;
                                boolean reinitialized = false;

                                // Loops until c is true after a call to i, or until 20 attempts
                                // have failed. A failure, whether c stays false or i throws,
                                // raises attempt and, while attempt is below 20, sleeps 2000, 3000
                                // or 5000 ms for attempts 1 to 3 and 8000 ms from attempt 4 on;
                                // the twentieth failure does not sleep. For example, attempt 3
                                // waits 5000 ms and attempt 4 waits 8000 ms.
                                while (attempt < 20 && !reinitialized) {
                                    try {
                                        camera.i(settingsOwner.context);
                                        // Each call to i is followed by a 1500 ms wait before c is
                                        // checked.
                                        Thread.sleep(1500L);
                                        if (camera.c) {
                                            // counts as done even if starting the preview fails
                                            reinitialized = true;
                                            if (!camera.d) {
                                                camera.q();
                                            }
                                        } else {
                                            attempt++;
                                            if (attempt < 20) {
                                                long waitTime;
                                                if (attempt != 1) {
                                                    if (attempt != 2) {
                                                        if (attempt != 3) {
                                                            waitTime = 8000L;
                                                        } else {
                                                            waitTime = 5000L;
                                                        }
                                                    } else {
                                                        waitTime = 3000L;
                                                    }
                                                } else {
                                                    waitTime = 2000L;
                                                }
                                                Log.w("CameraSettingsService", " [SETTINGS] \ufe0f Reinit attempt " + attempt + " failed, retrying in " + waitTime + "ms...");
                                                // An interrupt during this sleep lands in the catch
                                                // below and counts as another failed attempt.
                                                Thread.sleep(waitTime);
                                            }
                                        }
                                    } catch (Exception err) {
                                        attempt++;
                                        if (attempt < 20) {
                                            long waitTime;
                                            if (attempt != 1) {
                                                if (attempt != 2) {
                                                    if (attempt != 3) {
                                                        waitTime = 8000L;
                                                    } else {
                                                        waitTime = 5000L;
                                                    }
                                                } else {
                                                    waitTime = 3000L;
                                                }
                                            } else {
                                                waitTime = 2000L;
                                            }
                                            Log.e("CameraSettingsService", " [SETTINGS]  Reinit attempt " + attempt + " error, retrying in " + waitTime + "ms...", err);
                                            // This sleep is outside the inner try, so an interrupt
                                            // here leaves the loop and reaches the outer catch
                                            // that logs a reinit error.
                                            Thread.sleep(waitTime);
                                        } else {
                                            // On the twentieth error this logs with the exception,
                                            // and the check after the loop logs a second time.
                                            Log.e("CameraSettingsService", " [SETTINGS]  All reinit attempts failed", err);
                                        }
                                    }
                                }

                                if (!reinitialized) {
                                    Log.e("CameraSettingsService", new StringBuilder().append(" [SETTINGS]  Camera reinit failed after ").append(20).append(" attempts. Camera may need manual reconnect.").toString());
                                }

                            } catch (Exception e) {
                                Log.e("CameraSettingsService", " [SETTINGS]  Error reinitializing camera after reset", e);
                            }
                        } else {
                            Log.e("CameraSettingsService", " [SETTINGS]  Failed to reset settings. Result: " + result + ", Response: " + text);
                        }

                        return;
                    }
                } catch (Exception e) {
                    Log.e("CameraSettingsService", " [SETTINGS]  Error resetting camera settings", e);
                    return;
                }
            default:
                // Reached for any action other than 0 and 1.
                this.owner.syncTime();
                return;
        }
    }
}
