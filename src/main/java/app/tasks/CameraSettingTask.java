/*
 * Runnable that applies one on/off camera setting chosen by kind. Kind 1 goes to the tracking
 * reporter, while kinds 2, 3 and every kind outside 0 to 3 (negatives included) call o on the
 * UvcCamera singleton with the inverted flag and a 64-byte buffer. The code treats a call as
 * successful only when o returns a positive value and the buffer, read as UTF-8 and trimmed,
 * contains "Success". Camera failures and exceptions are logged and never rethrown, and kind 0
 * does nothing.
 */
package app.tasks;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;
import com.soldeno.remote.tablet.services.tracking.TrackingReporter;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Applies one boolean setting per kind: 1 sets tracking live mode, 2 sets audio recording, 3 sets
 * mirror, and any other value above 1 sets flip.
 */
public final class CameraSettingTask implements Runnable {
    public final boolean enabled;
    public final int kind;

    public CameraSettingTask(boolean enabled, int kind) {
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // The nested kind tests make kind 0 skip every branch, so run returns without any effect.
        if (this.kind != 0) {
            if (this.kind != 1) {
                if (this.kind != 2) {
                    if (this.kind != 3) {
                        // Reached for every kind other than 0, 1, 2 and 3, and it sets flip.
                        int enabledValue = this.enabled ? 1 : 0;
                        try {
                            UvcCamera uvcCamera = UvcCamera.f();
                            // Every camera branch checks UvcCamera.f().c first and only logs when
                            // it is false, so no call is attempted.
                            if (!uvcCamera.c) {
                                Log.e("CameraSettingsService", " [SETTINGS] Camera not initialized, cannot set flip");
                                return;
                            }
                            byte[] responseBuffer = new byte[64];
                            // The XOR inverts the flag: enabled true passes 1 ^ 1 = 0, and false
                            // passes 1.
                            int result = uvcCamera.o(66, 69, enabledValue ^ 1, 0, 64, responseBuffer);
                            // The whole 64-byte buffer is decoded, including any bytes o left
                            // unwritten, before the substring test.
                            String responseStr = StringsKt.trim(new String(responseBuffer, Charsets.UTF_8)).toString();
                            // Both tests must pass; the contains check is case-sensitive because
                            // ignoreCase is false.
                            if (result <= 0 || !StringsKt.contains(responseStr, "Success", false)) {
                                Log.e("CameraSettingsService", " [SETTINGS]  Failed to set flip. Result: " + result + ", Response: " + responseStr);
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            Log.e("CameraSettingsService", " [SETTINGS]  Error setting flip", e);
                            return;
                        }
                    }
                    int enabledValue = this.enabled ? 1 : 0;
                    try {
                        UvcCamera uvcCamera2 = UvcCamera.f();
                        if (!uvcCamera2.c) {
                            Log.e("CameraSettingsService", " [SETTINGS] Camera not initialized, cannot set mirror");
                            return;
                        }
                        byte[] responseBuffer2 = new byte[64];
                        int result2 = uvcCamera2.o(66, 70, enabledValue ^ 1, 0, 64, responseBuffer2);
                        String responseStr2 = StringsKt.trim(new String(responseBuffer2, Charsets.UTF_8)).toString();
                        if (result2 <= 0 || !StringsKt.contains(responseStr2, "Success", false)) {
                            Log.e("CameraSettingsService", " [SETTINGS]  Failed to set mirror. Result: " + result2 + ", Response: " + responseStr2);
                        }
                        return;
                    } catch (Exception e2) {
                        Log.e("CameraSettingsService", " [SETTINGS]  Error setting mirror", e2);
                        return;
                    }
                }
                int enabledValue = this.enabled ? 1 : 0;
                try {
                    UvcCamera uvcCamera3 = UvcCamera.f();
                    if (!uvcCamera3.c) {
                        Log.e("CameraSettingsService", " [SETTINGS] Camera not initialized, cannot set audio recording");
                        return;
                    }
                    byte[] responseBuffer3 = new byte[64];
                    int result3 = uvcCamera3.o(66, 23, enabledValue ^ 1, 0, 64, responseBuffer3);
                    String responseStr3 = StringsKt.trim(new String(responseBuffer3, Charsets.UTF_8)).toString();
                    if (result3 <= 0 || !StringsKt.contains(responseStr3, "Success", false)) {
                        Log.e("CameraSettingsService", " [SETTINGS]  Failed to set audio recording. Result: " + result3 + ", Response: " + responseStr3);
                        return;
                    }
                    return;
                } catch (Exception e3) {
                    Log.e("CameraSettingsService", " [SETTINGS]  Error setting audio recording", e3);
                    return;
                }
            }
            // This branch has no try block, so an exception from setLiveMode propagates out of
            // run.
            TrackingReporter.setLiveMode(this.enabled);
            return;
        }
    }
}
