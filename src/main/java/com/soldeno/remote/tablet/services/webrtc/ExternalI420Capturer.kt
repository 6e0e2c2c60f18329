/*
 * Feeds caller-supplied I420 frames into a WebRTC capturer observer instead of opening a camera.
 * initialize stores the observer, and startCapture and stopCapture only toggle the flag and notify
 * it. pushI420 paces frames to maxFps, copies the three planes into a new JavaI420Buffer and hands
 * the frame to the observer.
 */
package com.soldeno.remote.tablet.services.webrtc

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import livekit.org.webrtc.CapturerObserver
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoFrame

/**
 * Capturer cho nguồn frame **ngoài**: class này **không** mở camera — caller chỉ gọi
 * [pushI420] với buffer I420 đã convert. Số frame đẩy đi được giới hạn theo [maxFps].
 */
class ExternalI420Capturer(
    private val maxFps: Int,
) : VideoCapturer {

    private companion object {
        const val TAG = "ExternalI420Capturer"
        const val LOG_EVERY_FRAMES = 150L
    }

    @Volatile private var observer: CapturerObserver? = null
    @Volatile private var capturing = false
    /**
     * Uses integer division: maxFps 30 gives 33 ms. Zero or negative maxFps gives 0, which lets
     * every frame through.
     */
    private val minFrameIntervalMs: Long = if (maxFps > 0) 1000L / maxFps else 0L
    private var nextFrameDueMs: Long = 0L
    private var framesPushed: Long = 0L

    override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {
        this.observer = observer
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
        observer?.onCapturerStarted(true)
    }

    override fun stopCapture() {
        // The guard means repeated stop calls, including the one from dispose, notify the observer
        // only once. Observer exceptions are swallowed.
        if (!capturing) return
        capturing = false
        runCatching { observer?.onCapturerStopped() }
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}

    override fun dispose() {
        stopCapture()
        observer = null
    }

    override fun isScreencast(): Boolean = false

    fun isCapturing(): Boolean = capturing

    /** Push một frame I420 (Y, U, V liền nhau); bỏ qua frame tới sớm hơn giới hạn fps. */
    fun pushI420(i420: ByteBuffer, width: Int, height: Int) {
        val obs = observer ?: return
        val nowMs = SystemClock.elapsedRealtime()
        if (nowMs < nextFrameDueMs) return
        // If the frame is more than one interval late, the schedule restarts from now; otherwise
        // it advances by one interval to keep cadence. With 33 ms: a first push at 1000 sets 1033,
        // a push at 1040 sets 1066, and a push at 1050 is dropped.
        nextFrameDueMs = if (nowMs - nextFrameDueMs > minFrameIntervalMs) {
            nowMs + minFrameIntervalMs
        } else {
            nextFrameDueMs + minFrameIntervalMs
        }

        // Planes are read back to back: Y, then U, then V. At 640x480, Y is 307200 bytes and each
        // chroma plane is 76800, so 460800 are needed. The schedule has already advanced, so a
        // rejected buffer still uses up its slot.
        val ySize = width * height
        val chromaW = width / 2
        val chromaH = height / 2
        val uvSize = chromaW * chromaH
        val expect = ySize + uvSize * 2
        if (i420.capacity() < expect) {
            Log.w(TAG, "I420 buffer too small: ${i420.capacity()} < $expect (${width}x$height)")
            return
        }

        val jiBuffer = JavaI420Buffer.allocate(width, height)
        // Timestamps come from the monotonic elapsed-realtime clock in nanoseconds, and rotation
        // is fixed at 0.
        val frame = VideoFrame(jiBuffer, 0 /* rotation */, SystemClock.elapsedRealtimeNanos())
        try {
            copyPlane(i420, 0, ySize, jiBuffer.dataY)
            copyPlane(i420, ySize, uvSize, jiBuffer.dataU)
            copyPlane(i420, ySize + uvSize, uvSize, jiBuffer.dataV)
            obs.onFrameCaptured(frame)

            framesPushed++
        } catch (e: Exception) {
            Log.e(TAG, "Error pushing frame", e)
        } finally {
            // Drops this method's reference on every path; the observer must retain the frame if
            // it keeps it.
            frame.release()
        }
    }

    private fun copyPlane(src: ByteBuffer, offset: Int, size: Int, dst: ByteBuffer) {
        // duplicate gives an independent position and limit, so the copy does not move the
        // caller's buffer position.
        val view = src.duplicate()
        view.position(offset)
        view.limit(offset + size)
        dst.put(view)
    }
}
