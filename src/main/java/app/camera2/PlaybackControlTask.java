/*
 * Sends one playback command to the UvcCamera obtained from f, as a Callable whose result is a
 * Boolean. The action picks the command code passed to o. Each branch checks field c first, then
 * treats the reply as success only when o returns a positive value and the trimmed UTF-8 text of
 * the 64-byte buffer contains Success. Every failure, including a thrown exception, is logged and
 * returned as false.
 */
package app.camera2;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;

import java.util.concurrent.Callable;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class PlaybackControlTask implements Callable {

    public final int action; // 0=stop video, 1=resume video, other=pause video

    public PlaybackControlTask(int action) {
        this.action = action;
    }

    @Override
    public final Object call() {
        // Only the second argument of o differs between branches: 10 for action 0, 12 for action 1
        // and 9 for any other value; the rest of the call is the same.
        switch (this.action) {
            case 0:
                try {
                    UvcCamera camera = UvcCamera.f();
                    // Returning false here skips the command entirely when c is false.
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [PLAYBACK] Camera not initialized, cannot stop video");
                        return false;
                    } else {
                        byte[] response = new byte[64];
                        // The buffer length and the fifth argument are both 64 and must stay in
                        // step.
                        int result = camera.o(66, 10, 0, 0, 64, response);

                        String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                        boolean success;
                        // Both conditions must hold, so a positive result whose reply lacks
                        // Success counts as failure. A reply containing Success with a result of 0
                        // or less also counts as failure.
                        if (result > 0 && text.contains("Success")) {
                            success = true;
                        } else {
                            success = false;
                        }

                        if (!success) {
                            Log.e("CameraSettingsService", " [PLAYBACK]  Failed to stop video. Result: " + result + ", Response: " + text);
                        }

                        // The boolean is boxed to Boolean because call returns Object.
                        return success;
                    }
                } catch (Exception e) {
                    Log.e("CameraSettingsService", " [PLAYBACK]  Error stopping video", e);
                    return false;
                }
            case 1:
                try {
                    UvcCamera camera = UvcCamera.f();
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [PLAYBACK] Camera not initialized, cannot resume video");
                        return false;
                    } else {
                        byte[] response = new byte[64];
                        int result = camera.o(66, 12, 0, 0, 64, response);

                        String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                        boolean success;
                        if (result > 0 && text.contains("Success")) {
                            success = true;
                        } else {
                            success = false;
                        }

                        if (!success) {
                            Log.e("CameraSettingsService", " [PLAYBACK]  Failed to resume video. Result: " + result + ", Response: " + text);
                        }

                        return success;
                    }
                } catch (Exception e) {
                    Log.e("CameraSettingsService", " [PLAYBACK]  Error resuming video", e);
                    return false;
                }
            // Pause is the fallback for every action other than 0 and 1, so an unexpected value
            // sends the pause command.
            default:
                try {
                    UvcCamera camera = UvcCamera.f();
                    if (!camera.c) {
                        Log.e("CameraSettingsService", " [PLAYBACK] Camera not initialized, cannot pause video");
                        return false;
                    } else {
                        byte[] response = new byte[64];
                        int result = camera.o(66, 9, 0, 0, 64, response);

                        String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                        boolean success;
                        if (result > 0 && text.contains("Success")) {
                            success = true;
                        } else {
                            success = false;
                        }

                        if (!success) {
                            Log.e("CameraSettingsService", " [PLAYBACK]  Failed to pause video. Result: " + result + ", Response: " + text);
                        }

                        return success;
                    }
                } catch (Exception e) {
                    Log.e("CameraSettingsService", " [PLAYBACK]  Error pausing video", e);
                    return false;
                }
        }
    }
}
