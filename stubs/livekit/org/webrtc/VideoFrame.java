// Stand-in for livekit.org.webrtc.VideoFrame of the LiveKit-prefixed WebRTC SDK
// (io.github.webrtc-sdk:android-prefixed): a frame owning its buffer. Rotation and capture time
// are taken as the SDK takes them; nothing in the app reads them back, so they are not kept.
// The buffer is read by the track stand-in (the picture's luma it reports).
package livekit.org.webrtc;

public class VideoFrame {
    /** A frame's pixel buffer; released by its frame. */
    public interface Buffer {
        void release();
    }

    private final Buffer buffer;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer not allowed to be null");
        }
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void release() {
        buffer.release();
    }
}
