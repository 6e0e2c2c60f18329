// Stand-in for livekit.org.webrtc.JavaI420Buffer of the LiveKit-prefixed WebRTC SDK
// (io.github.webrtc-sdk:android-prefixed). The SDK allocates through native WebRTC; this one
// allocates direct Java buffers: Y is width x height, U and V are ceil(width/2) x ceil(height/2).
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.Buffer {
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private int refCount = 1;

    private JavaI420Buffer(ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV) {
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(
                ByteBuffer.allocateDirect(width * height),
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight),
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight));
    }

    public ByteBuffer getDataY() {
        return dataY;
    }

    public ByteBuffer getDataU() {
        return dataU;
    }

    public ByteBuffer getDataV() {
        return dataV;
    }

    @Override
    public synchronized void release() {
        if (refCount <= 0) {
            throw new IllegalStateException("JavaI420Buffer released more than once");
        }
        refCount--;
    }
}
