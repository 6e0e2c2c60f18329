/*
 * Connects to an abstract-namespace local socket, sends the channel as the first int, then reads
 * frames on a daemon thread. Each frame is a width int and a height int followed by
 * width*height*3/2 bytes, which are passed to onFrame. A read error calls onLost unless stop ran
 * first. stop sets stopping and closes the socket, which ends the reader. sendChannel writes later
 * switches to the same stream under the instance lock.
 */
package app.camera

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.SystemClock
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Client of the vision service's shared CVBS socket: sends the requested channel and hands the
 * received frames to [onFrame].
 */
class VisionCvbsFeed(
    val onFrame: (ByteBuffer, Int, Int) -> Unit,
    val onLost: (String) -> Unit,
    val socketName: String,
) {
    var socket: LocalSocket? = null

    var output: DataOutputStream? = null

    /**
     * Checked in the read loop and in the catch, so a deliberate stop is not reported as a loss.
     */
    @Volatile var stopping = false

    /**
     * Set once on the first frame; openers poll it to detect a live relay.
     */
    @Volatile var firstFrameMs: Long = 0 ; private set

    /** elapsedRealtime of the latest frame; 0 until the first one. */
    @Volatile var lastFrameMs: Long = 0L

    @Volatile var frameCount: Long = 0L

    fun start(channel: Int): Boolean {
        val connection = LocalSocket()
        return try {
            connection.connect(
                LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT),
            )
            val writer = DataOutputStream(connection.outputStream)
            // The relay expects the requested channel as its first int.
            writer.writeInt(channel)
            writer.flush()
            socket = connection
            output = writer
            Thread({
                try {
                    val input = DataInputStream(connection.inputStream)
                    while (!stopping) {
                        val width = input.readInt()
                        val height = input.readInt()
                        // A fresh array per frame means the buffer handed to onFrame is never
                        // overwritten by a later read.
                        val frame = ByteArray(frameSize(width, height))
                        input.readFully(frame)
                        lastFrameMs = SystemClock.elapsedRealtime()
                        if (firstFrameMs == 0L) firstFrameMs = lastFrameMs
                        frameCount++
                        onFrame(ByteBuffer.wrap(frame), width, height)
                    }
                } catch (exception: IOException) {
                    // End of stream and bad frame sizes also arrive here as IOException.
                    if (!stopping) onLost("share-socket: ${exception.message}")
                }
            }, "VisionCvbsFeed").apply {
                isDaemon = true
                start()
            }
            true
        } catch (exception: IOException) {
            Log.w("VisionCvbsFeed", "Northwind relay share socket unavailable: ${exception.message}")
            runCatching { connection.close() }
            false
        }
    }

    /**
     * Example: 640x480 needs 460800 bytes. Long arithmetic avoids overflow, and zero, negative or
     * oversized dimensions throw an IOException that the reader reports as a lost connection.
     */
    private fun frameSize(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) throw IOException("invalid frame size ${width}x$height")
        val size = width.toLong() * height.toLong() * 3L / 2L
        if (size > Int.MAX_VALUE - 8) throw IOException("invalid frame size ${width}x$height")
        return size.toInt()
    }

    /**
     * Closing the socket unblocks the reader's pending read; because stopping is set first, its
     * exception is not reported.
     */
    fun stop() {
        stopping = true
        socket?.let { current ->
            runCatching { current.shutdownInput() }
            runCatching { current.shutdownOutput() }
            runCatching { current.close() }
        }
        socket = null
        output = null
    }

    /** Asks the relay to switch to another channel. */
    fun sendChannel(channel: Int) {
        // Without a connection, output is null and nothing is written.
        try {
            synchronized(this) {
                output?.let { writer ->
                    writer.writeInt(channel)
                    writer.flush()
                }
            }
        } catch (ignored: IOException) {
            // A closed relay cannot take the channel switch.
        }
    }
}
