/*
 * Asks the UvcCamera from f to seek by passing the stored position as the third argument of o with
 * code 50. It returns a Boolean that is true only when o returns a positive value and the reply
 * text contains Success.
 */
package app.camera2;

import android.util.Log;

import com.huiying.cameramjpeg.UvcCamera;

import java.util.concurrent.Callable;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SeekVideoTask implements Callable {

    public final int position;

    public SeekVideoTask(int position) {
        this.position = position;
    }

    @Override
    public final Object call() {
        try {
            UvcCamera camera = UvcCamera.f();
            // When c is false no command is sent and the result is false.
            if (!camera.c) {
                Log.e("CameraSettingsService", " [PLAYBACK] Camera not initialized, cannot seek video");
                return false;
            } else {
                byte[] response = new byte[64];
                int result = camera.o(66, 50, this.position, 0, 64, response);

                String text = StringsKt.trim(new String(response, Charsets.UTF_8)).toString();
                boolean success;
                if (result > 0 && text.contains("Success")) {
                    success = true;
                } else {
                    success = false;
                }

                if (!success) {
                    Log.e("CameraSettingsService", " [PLAYBACK]  Failed to seek video. Result: " + result + ", Response: " + text);
                }

                return success;
            }
        } catch (Exception e) {
            // Exceptions are logged and mapped to false, so call does not throw an Exception.
            Log.e("CameraSettingsService", " [PLAYBACK]  Error seeking video", e);
            return false;
        }
    }
}
