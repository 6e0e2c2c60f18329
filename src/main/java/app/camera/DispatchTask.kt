/*
 * Runs one of several background jobs chosen by kind, reading its two untyped constructor
 * arguments as the types that job expects, so a caller must pair each kind with matching first and
 * second values or the cast throws ClassCastException. Kind 0 closes image readers, 1 reads framed
 * YUV images from a local socket into a feed, 2 to 4 and 20 to 21 forward a single call, 5 accepts
 * and vets hub clients, and every other kind drives USB DVR playback with retries. Most jobs catch
 * their own failures and log or report them instead of letting them escape run.
 */
package app.camera

import android.hardware.usb.UsbDevice
import android.media.ImageReader
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.Process
import android.os.SystemClock
import android.util.Log
import app.camera2.CameraStreamer
import app.camera2.PlaybackCamera
import app.talrero.ClientIoTask
import app.talrero.ShareClient
import app.talrero.TalreRoController
import com.soldeno.remote.tablet.services.media.MediaNotificationListenerService
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import dvr.UsbDvrCapture
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer

@Suppress("UNCHECKED_CAST")
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : Runnable {

    // Closes both image readers of a capture session.
    constructor(primary: ImageReader, secondary: ImageReader?) :
        this(primary, secondary, 0)

    override fun run() {
        // Counts retries for the DVR branch only; it starts at zero on every run.
        var attempts = 0
        when (kind) {
            0 -> {
                val primary = first as ImageReader
                val secondary = second as ImageReader?
                runCatching { primary.close() }
                runCatching { secondary?.close() }
            }
            1 -> {
                val feed = first as VisionCvbsFeed
                val socket = second as LocalSocket
                var windowStart = SystemClock.elapsedRealtime()
                try {
                    val input = DataInputStream(BufferedInputStream(socket.inputStream, 262144))
                    var latencySum = 0L
                    var frame: ByteArray? = null
                    var buffer: ByteBuffer? = null
                    var latencyMax = 0L
                    var latencyCount = 0
                    // Reads frames until the feed is stopped; a closed or truncated stream makes a
                    // read throw EOFException, an IOException, which leaves the loop through the
                    // catch below.
                    while (!feed.stopping) {
                        // Header: magic, unused int, width, height, sender timestamp (elapsedRealtime)
                        if (input.readInt() != 1465271089) {
                            throw IOException("bad frame header")
                        }
                        input.readInt()
                        val width = input.readInt()
                        val height = input.readInt()
                        val timestamp = input.readLong()
                        // YUV 4:2:0 frame, at most 1920x1080
                        val size = width * height * 3 / 2
                        // Example: 1280x720 gives 1280*720*3/2 = 1382400 bytes, within the limit;
                        // a zero or negative width or height is rejected before any array is
                        // allocated.
                        if (width <= 0 || height <= 0 || size > 3110400) {
                            throw IOException("bad frame size " + width + "x" + height)
                        }
                        var target = frame
                        // The frame array and its wrapping buffer are reused while consecutive
                        // frames keep the same size and replaced together when it changes, so
                        // onFrame may receive the same buffer object each time, with contents the
                        // next frame overwrites.
                        if (target == null || target.size != size) {
                            target = ByteArray(size)
                            frame = target
                            buffer = ByteBuffer.wrap(target)
                        }
                        input.readFully(target)
                        feed.frameCount += 1L
                        // Latency is measured against the sender's elapsedRealtime timestamp; only
                        // values from 0 to 5000 ms enter the statistics, so negative or larger
                        // gaps are left out.
                        val latency = SystemClock.elapsedRealtime() - timestamp
                        if (latency in 0L..5000L) {
                            latencySum += latency
                            latencyMax = maxOf(latencyMax, latency)
                            latencyCount++
                        }
                        val onFrame = feed.onFrame
                        (buffer!! as Buffer).clear()
                        onFrame.invoke(buffer, width, height)
                        val now = SystemClock.elapsedRealtime()
                        // Once a window passes 10 s, the latency sum, maximum and count restart,
                        // so the figures cover only the current window.
                        if (now - windowStart > 10000L) {
                            if (latencyCount > 0) {
                                val averageLatency = latencySum / latencyCount
                            }
                            latencyMax = 0L
                            latencySum = 0L
                            latencyCount = 0
                            windowStart = now
                        }
                    }
                } catch (e: IOException) {
                } finally {
                    // Runs after a stop request, after an IOException and after any other
                    // exception, so the socket is closed in every case.
                    runCatching { socket.close() }
                    // onLost reports the frame count only when the stream ended without a stop
                    // request.
                    if (!feed.stopping) {
                        feed.onLost.invoke("share-socket: closed after ${feed.frameCount} frames")
                    }
                }
            }
            // Sets the service's activePackage to the package name passed as second.
            2 -> (first as MediaNotificationListenerService).activePackage = second as String
            3 -> {
                val task = first as Function0<*>
                try {
                    task.invoke()
                } catch (e: Exception) {
                    // Exceptions are logged under the given task name and swallowed; when second
                    // is null the name prints as null.
                    Log.e("SocketManager", " [camera_session] Task ${second as String?} failed", e)
                }
            }
            // When second is null the action becomes null_repeat, because a nullable String
            // concatenated with text prints null.
            4 -> (first as TalreRoController).sendExitBroadcast((second as String?) + "_repeat")
            5 -> {
                val server = second as LocalServerSocket
                val hub = first as TalreRoController
                // Accepts clients until accept throws IOException, which returns from run.
                while (true) {
                    val client = try {
                        server.accept()
                    } catch (e: IOException) {
                        return
                    }
                    // A failed credential lookup yields -1 as the uid checked below.
                    val uid = runCatching { client.peerCredentials.uid }.getOrDefault(-1)
                    // Only this app and the known vision packages may connect
                    if (uid != Process.myUid()) {
                        // A package that isn't installed makes getPackageUid throw, which becomes
                        // null and never equals the Int uid.
                        val allowed = SoldenoVisionArbiter.VISION_PACKAGES.any { pkg ->
                            runCatching { hub.appContext.packageManager.getPackageUid(pkg, 0) }.getOrNull() == uid
                        }
                        if (!allowed) {
                            Log.w("A8TalreRo", "Rejected client uid=$uid")
                            runCatching { client.close() }
                            continue
                        }
                    }
                    val shareClient = ShareClient(hub, client)
                    val clients = hub.sessions
                    // The client is registered in hub.sessions before its reader and writer
                    // threads start; both threads are daemons so they don't keep the process
                    // alive.
                    clients.add(shareClient)
                    val reader = Thread(ClientIoTask(shareClient, 0), "A8HubRead")
                    reader.isDaemon = true
                    reader.start()
                    val writer = Thread(ClientIoTask(shareClient, 1), "A8HubWrite")
                    writer.isDaemon = true
                    writer.start()
                    clients.size
                }
            }
            20 -> {
                // Decode errors are logged and dropped, so one bad frame ends only this task.
                val streamer = first as CameraStreamer
                val data = second as ByteArray
                try {
                    streamer.decodeFrame(data)
                } catch (e: Exception) {
                    Log.e("CameraStreamService", " [STREAM] Error processing frame", e)
                }
            }
            21 -> {
                val playback = first as PlaybackCamera
                val data = second as ByteArray
                try {
                    playback.decodeFrame(data)
                } catch (e: Exception) {
                    Log.e("PlaybackCameraService", " [PLAYBACK] Error processing frame", e)
                }
            }
            else -> {
                val capture = first as UsbDvrCapture
                val device = second as UsbDevice
                // Retry a short-lived capture up to three times while the device is still present
                while (true) {
                    // A normal return from startDvrPlayback is reported as detached; a thrown
                    // exception is reported by its toString.
                    val reason = runCatching { capture.startDvrPlayback(device) }.exceptionOrNull()?.toString() ?: "detached"
                    capture.release()
                    // If capturing is false after release, the job ends without calling onLost.
                    if (!capture.capturing) {
                        return
                    }
                    // Retries happen only while no frame has arrived: the first three failures
                    // pass the check, the fourth makes ++attempts equal 4 and reports the loss, as
                    // does a device that findSupportedDevice no longer finds.
                    if (capture.frameCount != 0L || ++attempts > 3 || capture.findSupportedDevice() == null) {
                        capture.stalled = true
                        Log.w("A6Capture", "A6 lost: ".plus(reason))
                        capture.onLost.invoke(reason)
                        return
                    }
                    try {
                        // Waits 1 s before the next attempt; an interrupt ends the job without
                        // reporting a loss.
                        Thread.sleep(1000L)
                    } catch (e: InterruptedException) {
                        return
                    }
                }
            }
        }
    }
}
