/*
 * Serves the native dvr library's reads and writes from storage.file, mapping file offsets to
 * block addresses with fileOffsetToLba and moving whole blocks through storage.sendCommand. Both
 * read and write lock on storage, so they never run at once.
 */
package dvr

import app.camera.DeviceHelper
import android.util.Log
import com.zallalor.coredvr.AbstractDvr

/** Adapter so the dvr SDK reads/writes go through us synchronously. */
class DvrIoHandle(val storage: UsbMassStorage) : AbstractDvr.IOHandle {
    /**
     * Reports the file's byte size converted with toInt.
     */
    override fun available(): Int = storage.file.size.toInt()
    override fun open(s: String?) = true
    override fun close() {}
    /**
     * Reads from file offset 0 one block at a time until total reaches len, never copying past the
     * end of buffer; a failed command returns the bytes copied so far.
     */
    override fun read(buffer: ByteArray, length: Int): Int {
        synchronized(storage) {
            val buf = storage.blockBuffer.value
            var offset = 0L
            var total = 0
            var len = length
            while (total < len) {
                try {
                    storage.sendCommand(0x28, UsbMassStorage.fileOffsetToLba(storage, offset), buf, 0, buf.size)
                    val count = minOf(buf.size, buffer.size - total)
                    if (count <= 0) return total
                    System.arraycopy(buf, 0, buffer, total, count)
                    total += count
                    // Example: without the leading marker, week 1 with 1000 in bytes 4 to 7 gives
                    // len 1016; any other week gives 0, which ends the loop.
                    if (offset == 0L) {
                        // The first block tells how many bytes the file really has
                        len = (if ((buf[0].toInt() and 0xff) == 0x55 && (buf[1].toInt() and 0xff) == 0xaa) {
                            DeviceHelper.readUInt16(6, buf) + 10
                        } else if (storage.file.week == 0) {
                            DeviceHelper.readUInt32(0, buf).toInt() + 32
                        } else if (storage.file.week == 1) {
                            DeviceHelper.readUInt32(4, buf).toInt() + 16
                        } else if (storage.file.week == 2) {
                            200704
                        } else 0).coerceIn(0, buffer.size)
                    } else if (total >= 262144) {
                        // After the first block, the read stops once 262144 bytes have been
                        // copied.
                        return total
                    }
                    offset += buf.size
                } catch (e: java.lang.Exception) {
                    Log.w("A6Disk", "read: $e")
                    return total
                }
            }
            return len
        }
    }
    /**
     * Writes from file offset 0 in block-sized chunks; a shorter last chunk is read, patched and
     * written back whole, so the rest of that block keeps its bytes. A failed command ends the
     * loop, and 0 is returned in every case.
     */
    override fun write(buffer: ByteArray, length: Int): Int {
        synchronized(storage) {
            var offset = 0
            while (offset < length) {
                try {
                    val chunk = Math.min(storage.blockSize, length - offset)
                    val addr = UsbMassStorage.fileOffsetToLba(storage, offset.toLong())
                    if (chunk == storage.blockSize) {
                        storage.sendCommand(0x2a, addr, buffer, offset, chunk)
                    } else {
                        val buf = ByteArray(storage.blockSize)
                        storage.sendCommand(0x28, addr, buf, 0, buf.size)
                        System.arraycopy(buffer, offset, buf, 0, chunk)
                        storage.sendCommand(0x2a, addr, buf, 0, buf.size)
                    }
                    offset += chunk
                } catch (e: java.lang.Exception) {
                    Log.w("A6Disk", "write: $e")
                    break
                }
            }
            return 0
        }
    }
}
