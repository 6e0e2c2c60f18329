// Stand-in for livekit.org.webrtc.VideoCapturer of the LiveKit-prefixed WebRTC SDK
// (io.github.webrtc-sdk:android-prefixed), which needs native WebRTC: the members the app calls.
package livekit.org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
