// Stand-in for livekit.org.webrtc.CapturerObserver of the LiveKit-prefixed WebRTC SDK
// (io.github.webrtc-sdk:android-prefixed): where a capturer hands its frames.
package livekit.org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
