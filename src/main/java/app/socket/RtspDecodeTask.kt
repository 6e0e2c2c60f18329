/*
 * Runs one of three jobs picked by kind: releasing a CVBS streamer, stopping an A6 capture, or
 * reading an RTSP stream into a decoder. The RTSP path sends OPTIONS, DESCRIBE, SETUP and PLAY
 * through DeviceHelper.sendRtspRequest. While stream.running, it then reads interleaved frames,
 * feeds channel-0 NAL units to an AVC MediaCodec and lets stream.drainDecoder take the output. The
 * socket is stored on the stream, and the socket and codec are always released at the end.
 */
package app.socket

import android.media.MediaCodec
import android.media.MediaFormat
import app.camera.CameraStreamer
import app.camera.DeviceHelper
import app.media.RemoteModuleProxy
import app.obralin.RtspFrameReader
import dvr.UsbDvrCapture
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.net.Socket

/**
 * Kind 0 releases a CVBS streamer, kind 11 stops a replaced A6 capture, and kind 12 runs the
 * reader loop of an OEM 360 RTSP stream (RTSP over TCP on 127.0.0.1:8554, interleaved RTP H.264
 * decoded with MediaCodec).
 */
class RtspDecodeTask(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        // Any kind other than 0 and 11 is treated as an RTSP reader; a target of the wrong type
        // throws ClassCastException.
        when (kind) {
            0 -> (target as CameraStreamer).release()
            11 -> (target as UsbDvrCapture).stopCapture()
            else -> readRtsp(target as RtspFrameReader)
        }
    }

    private fun readRtsp(stream: RtspFrameReader) {
        var decoder: MediaCodec? = null
        try {
            val sock = Socket("127.0.0.1", 8554)
            stream.socket = sock
            val out = sock.getOutputStream()
            val input = DataInputStream(BufferedInputStream(sock.getInputStream()))
            val url = "rtsp://127.0.0.1:8554/"
            DeviceHelper.sendRtspRequest(out, input, "OPTIONS $url", "")
            DeviceHelper.sendRtspRequest(out, input, "DESCRIBE $url", "Accept: application/sdp")
            val setup = DeviceHelper.sendRtspRequest(out, input, "SETUP $url",
                "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
            // Takes the session id up to ';' or the line end, so "Session: 1234;timeout=60" gives
            // "1234".
            val session = Regex("Session: ([^;\r\n]+)").find(setup)?.groupValues?.get(1) ?: ""
            DeviceHelper.sendRtspRequest(out, input, "PLAY $url", "Session: $session")

            val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // No output surface is given, so decoded frames stay in codec output buffers for
            // drainDecoder.
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), null, null, 0)
            codec.start()
            decoder = codec
            val rtp = RemoteModuleProxy()
            while (stream.running) {
                // Interleaved frames: '$', channel, 16-bit length, RTP packet.
                if (input.readUnsignedByte() != '$'.code) continue
                val channel = input.readUnsignedByte()
                val packet = ByteArray(input.readUnsignedShort())
                input.readFully(packet)
                // Channel 1 packets are read in full and then dropped, which keeps the stream
                // aligned on the next '$'.
                if (channel != 0) continue
                val nal = rtp.depacketize(packet) ?: continue
                // If no input buffer frees within 10 ms, this NAL unit is dropped, but output is
                // still drained.
                val idx = codec.dequeueInputBuffer(10_000)
                if (idx >= 0) {
                    val buf = codec.getInputBuffer(idx)!!
                    buf.clear()
                    buf.put(RtspFrameReader.START_CODE)
                    buf.put(nal)
                    // The extra 4 counts the start code written before the NAL; the timestamp is
                    // the monotonic clock in microseconds.
                    codec.queueInputBuffer(idx, 0, nal.size + 4, System.nanoTime() / 1000, 0)
                }
                stream.drainDecoder(codec)
            }
        } catch (e: Exception) {
            // A failure after running was cleared is not reported through onLost.
            if (stream.running) stream.onLost("rtsp: ${e.message}")
        } finally {
            // Each cleanup step is wrapped, so one failure does not skip the others.
            runCatching { stream.socket?.close() }
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
        }
    }
}
