package standin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import app.talrero.TalreRoController
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the companion vision app (`com.soldeno.vision`): a client of the tablet's A8 hub
 * on its local socket ([TalreRoController.SOCKET_NAME]) speaking its wire format, big-endian
 * `[int type][int len][payload]`: it sends 1 hello, 2 flags, 3 camera control, 4 file read and
 * 5 playback request, and keeps every message it receives (101 status, 102 frames, 103 replies,
 * 104 playback replies, 105 revoked, 106 camera state) in [received]. It claims and releases a
 * camera with the vision app's broadcasts.
 *
 * [serveRelays] serves its two frame relays, the abstract local sockets [CVBS] and [EXTRA]: each
 * connection's first int is the channel (CVBS) or source code (extra camera) asked for, a later
 * int switches to another; the relay writes `[int width][int height][I420]` frames of 160x120
 * every 50 ms whose luma is the channel or code asked (its low byte), chroma 128. Closing the
 * relays ends every connection.
 */
class VisionApp : AutoCloseable {
    class Message(val type: Int, val payload: ByteArray) {
        val buffer: ByteBuffer get() = ByteBuffer.wrap(payload)
    }

    val received = CopyOnWriteArrayList<Message>()
    private val socket = LocalSocket().apply { connect(LocalSocketAddress(TalreRoController.SOCKET_NAME)) }
    private val out = DataOutputStream(socket.outputStream)

    init {
        Thread({
            val input = DataInputStream(socket.inputStream)
            runCatching {
                while (true) {
                    val type = input.readInt()
                    val payload = ByteArray(input.readInt())
                    input.readFully(payload)
                    received.add(Message(type, payload))
                }
            }
        }, "VisionAppRead").apply { isDaemon = true }.start()
    }

    fun of(type: Int): List<Message> = received.filter { it.type == type }

    @Synchronized
    fun send(type: Int, payload: ByteArray) {
        out.writeInt(type)
        out.writeInt(payload.size)
        out.write(payload)
        out.flush()
    }

    fun hello() = send(1, ByteBuffer.allocate(4).putInt(1).array())

    /** Bit 0: live frames. */
    fun flags(flags: Int) = send(2, ByteBuffer.allocate(4).putInt(flags).array())

    fun control(requestId: Int, selector: Int, control: Int, arg1: Int, arg2: Int, data: ByteArray) =
        send(3, ByteBuffer.allocate(28 + data.size).putInt(requestId).putInt(selector).putInt(control)
            .putInt(arg1).putInt(arg2).putInt(data.size).putInt(data.size).put(data).array())

    /** A negative offset reads the whole file. */
    fun readFile(requestId: Int, offset: Int, path: String) {
        val p = path.toByteArray(Charsets.UTF_8)
        send(4, ByteBuffer.allocate(12 + p.size).putInt(requestId).putInt(0).putInt(offset).put(p).array())
    }

    fun playback(requestId: Int, enable: Boolean) =
        send(5, ByteBuffer.allocate(8).putInt(requestId).putInt(if (enable) 1 else 0).array())

    override fun close() = socket.close()

    /** One connection to a relay: the channels or codes asked on it, in order. */
    class Feed(val relay: String) {
        val asked = CopyOnWriteArrayList<Int>()
        @Volatile var open = true
    }

    class Relays : AutoCloseable {
        val feeds = CopyOnWriteArrayList<Feed>()
        private val servers = listOf(CVBS, EXTRA).map { it to LocalServerSocket(it) }
        private val sockets = CopyOnWriteArrayList<LocalSocket>()

        init {
            for ((name, server) in servers) Thread({
                runCatching { while (true) server.accept().let { sockets += it; serve(name, it) } }
            }, "VisionRelay").apply { isDaemon = true }.start()
        }

        private fun serve(name: String, socket: LocalSocket) = Thread({
            val feed = Feed(name)
            runCatching {
                val input = DataInputStream(socket.inputStream)
                feed.asked += input.readInt()
                feeds += feed
                Thread({ send(feed, DataOutputStream(socket.outputStream)) }, "VisionRelaySend").apply { isDaemon = true }.start()
                while (true) feed.asked += input.readInt()
            }
            feed.open = false
            socket.close()
        }, "VisionRelayRead").apply { isDaemon = true }.start()

        private fun send(feed: Feed, out: DataOutputStream) = runCatching {
            val frame = ByteArray(W * H * 3 / 2)
            while (feed.open) {
                frame.fill(feed.asked.last().toByte(), 0, W * H)
                frame.fill(128.toByte(), W * H)
                out.writeInt(W)
                out.writeInt(H)
                out.write(frame)
                out.flush()
                Thread.sleep(50)
            }
        }

        override fun close() {
            servers.forEach { it.second.close() }
            sockets.forEach { it.close() }
        }
    }

    companion object {
        const val CVBS = "com.soldeno.vision.cvbs"
        const val EXTRA = "com.soldeno.vision.extra"
        private const val W = 160
        private const val H = 120

        /** Serves both frame relays until closed. */
        fun serveRelays() = Relays()

        /** An ordered claim of [resource]; [result] gets the tablet's answer (granted or denied). */
        fun claim(context: Context, resource: String, result: (granted: Boolean) -> Unit) {
            context.sendOrderedBroadcast(
                Intent(SoldenoVisionArbiter.ACTION_CLAIM).setPackage(context.packageName)
                    .putExtra(SoldenoVisionArbiter.EXTRA_RESOURCE, resource),
                null,
                object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) = result(resultCode == Activity.RESULT_OK)
                },
                null, Activity.RESULT_CANCELED, null, null,
            )
        }

        fun release(context: Context, resource: String) = context.sendBroadcast(
            Intent(SoldenoVisionArbiter.ACTION_RELEASE).setPackage(context.packageName)
                .putExtra(SoldenoVisionArbiter.EXTRA_RESOURCE, resource),
        )
    }
}
