// Stand-in for livekit.org.webrtc.SurfaceTextureHelper of the LiveKit-prefixed WebRTC SDK
// (io.github.webrtc-sdk:android-prefixed). The app only names the type (as a capturer's
// initialize parameter, always given null here), so it has no members.
package livekit.org.webrtc;

public class SurfaceTextureHelper {
}
