/*
 * Runs one half of a client connection: kind 0 reads messages of int type, int length and payload
 * from session.socket, and any other kind drains the session's outbound queue onto it. Types 1 and
 * 2 update the session in place, and types 3 to 5 go to the hub's executor. Either loop ends with
 * session.close(), which sets closed and shuts the socket, so the other loop ends too.
 */
package app.talrero

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class ClientIoTask(
    private val session: ShareClient,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                try {
                    val stream =
                        DataInputStream(
                            BufferedInputStream(session.socket.inputStream, 65536),
                        )
                    while (!session.closed) {
                        val type = stream.readInt()
                        val length = stream.readInt()
                        // A length outside 0..MAX_MSG_LEN throws IOException before any array is
                        // allocated, and that exception ends the loop through the disconnect path.
                        if (length < 0 || length > MAX_MSG_LEN) {
                            throw IOException("bad message length $length (type $type)")
                        }
                        val message = ByteArray(length)
                        // readFully waits for the whole payload; a stream that ends early throws
                        // EOFException, an IOException, which closes the session.
                        stream.readFully(message)
                        val buffer = ByteBuffer.wrap(message)
                        val hub = session.owner
                        when (type) {
                            1 -> {
                                // Client hello: resend the status value and
                                // the cached state, if any.
                                buffer.int
                                // Resetting to -1 defeats sendSetting's equal-value check, so the
                                // status goes out even if it has not changed.
                                session.lastStatus = -1
                                session.sendSetting(hub.buildStatusFlags(session))
                                val cache = hub.cachedBytes
                                if (cache != null) {
                                    if (!session.closed) {
                                        session.queue.offerFirst(
                                            StreamCommand(106, cache),
                                        )
                                    }
                                }
                            }

                            2 -> {
                                // Client updated its stream flags.
                                val f = buffer.int
                                if (f != session.flags) {
                                    // Only a 0-to-1 change of bit 0 clears synced, so the next
                                    // sendFrame replays the buffered frames first; for example,
                                    // flags 1 becoming 3 keeps synced.
                                    if ((f and 1) != 0 &&
                                        (session.flags and 1) == 0
                                    ) {
                                        session.synced = false
                                    }
                                    session.flags = f
                                    TalreRoController.onClientsChanged(hub)
                                }
                            }

                            // Types 3, 4 and 5 map to task kinds 0, 1 and 2. Each message has its
                            // own array, so the next read does not overwrite the buffer handed
                            // over.
                            3 -> hub.executor.execute(VisionCommandTask(session, hub, buffer, 0))

                            4 -> hub.executor.execute(VisionCommandTask(session, hub, buffer, 1))

                            5 -> hub.executor.execute(VisionCommandTask(session, hub, buffer, 2))

                            else -> {
                                Log.w("A8TalreRo", "Unknown message type $type")
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Normal disconnect.
                } catch (e: Exception) {
                    Log.w("A8TalreRo", "Client read error", e)
                } finally {
                    session.close()
                }
            }

            else -> {
                try {
                    val dos =
                        DataOutputStream(
                            BufferedOutputStream(session.socket.outputStream, 262144),
                        )
                    while (!session.closed) {
                        // The 500 ms timeout lets the loop recheck closed; a null poll skips to
                        // the next check.
                        val item =
                            session.queue.poll(
                                500L,
                                TimeUnit.MILLISECONDS,
                            ) ?: continue
                        when (item) {
                            is StreamCommand -> MessageWriter.writeFrame(dos, item.kind, item.payload)
                            is StreamFrame -> {
                                // Clamped at zero because enqueueFrame's overflow path may reset
                                // queuedBytes to 0 while this frame was already taken from the
                                // queue.
                                session.queuedBytes =
                                    (session.queuedBytes - item.data.size).coerceAtLeast(0)
                                // The 12 bytes cover the kind int and the timestamp long, so a
                                // 1000-byte frame gives a payload length of 1012.
                                val payloadLen = 12 + item.data.size
                                dos.writeInt(102)
                                dos.writeInt(payloadLen)
                                dos.writeInt(item.kind)
                                dos.writeLong(item.timestamp)
                                dos.write(item.data)
                                session.sentCount++
                            }
                        }
                        // Flushing only when the queue is empty batches back-to-back items into
                        // fewer socket writes.
                        if (session.queue.isEmpty()) dos.flush()
                    }
                } catch (e: IOException) {
                    // Socket closed normally.
                } catch (e: InterruptedException) {
                    // Interrupted while waiting; exit.
                } finally {
                    session.close()
                }
            }
        }
    }
}
