/*
 * Sends SCSI commands to a USB mass-storage device using the bulk-only transport: each command is
 * a CBW, then an optional data phase, then a CSW that is checked against the CBW's tag. Callers go
 * through sendCommand, which builds a 10-byte command block. It passes the block to sendWithRetry,
 * which calls transfer up to four times. The companion object maps file offsets to device LBAs
 * through the cluster list of `file`, and follows FAT12/16-style 2-byte or FAT32 4-byte chain
 * entries with a per-caller block cache.
 */
package dvr

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.camera.DeviceHelper
import app.camera.FunctionDispatch0
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import kotlin.math.min

class UsbMassStorage(
    val connection: UsbDeviceConnection,
    val endpointIn: UsbEndpoint,
    val endpointOut: UsbEndpoint,
) {
    /**
     * Each transfer takes a new tag value, and the CSW must echo it.
     */
    var tag = 1
    var blockSize = 512
    lateinit var file: DvrFile
    val blockBuffer: Lazy<ByteArray> = lazy { FunctionDispatch0(this, 8).invoke() as ByteArray }
    val ioHandle = DvrIoHandle(this)

    fun sendCommand(op: Int, lba: Long, data: ByteArray, off: Int, len: Int) {
        // Example: len 4096 with blockSize 512 gives 8 blocks, stored big-endian in bytes 7–8,
        // while the LBA fills bytes 2–5 big-endian.
        val n = len / blockSize
        val cmd = ByteArray(10)
        cmd[0] = op.toByte()
        for (k in 0..3) cmd[2 + k] = (lba shr (24 - 8 * k)).toByte()
        cmd[7] = (n shr 8).toByte()
        cmd[8] = n.toByte()
        // Only opcode 0x28 (READ(10)) moves data from the device; any other opcode sends the
        // buffer out.
        sendWithRetry(cmd, data, off, len, op == 0x28)
    }

    fun sendWithRetry(cmd: ByteArray, data: ByteArray, off: Int, len: Int, dirIn: Boolean) {
        // Attempts 0 to 3 give four tries; the fourth failure is rethrown, and each earlier one
        // waits 40 ms before the next try.
        for (attempt in 0..3) {
            try {
                transfer(cmd, data, off, len, dirIn)
                return
            } catch (e: IOException) {
                if (attempt + 1 >= 4) throw e
                if (e is CommandFailedException) {
                    // CSW báo lỗi -> gửi REQUEST SENSE để xoá trạng thái lỗi,
                    // rồi nghỉ nhẹ và thử lại.
                    runCatching {
                        // The 18-byte sense reply is discarded, and any failure of this request is
                        // swallowed so the retry still runs.
                        transfer(byteArrayOf(3, 0, 0, 0, 18, 0), ByteArray(18), 0, 18, true)
                    }
                }
                Thread.sleep(40)
            }
        }
    }

    private fun transfer(cmd: ByteArray, data: ByteArray, off: Int, len: Int, dirIn: Boolean) {
        val currentTag = tag++
        // 31 byte: chữ ký CBW + tag + chiều dài dữ liệu + chiều dữ liệu + LUN + kích thước cmd + cmd
        val cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x43425355).putInt(currentTag).putInt(len)
            .put(if (dirIn) 0x80.toByte() else 0.toByte()).put(0.toByte()).put(cmd.size.toByte()).put(cmd).array()
        if (connection.bulkTransfer(endpointOut, cbw, 31, 5000) != 31) throw IOException("CBW")
        var done = 0
        while (done < len) {
            // Chunks are at most 0x4000 bytes. A short transfer only advances `done` by the bytes
            // moved, so the loop continues until len is reached, and a result of zero or less
            // aborts.
            val chunk = min(0x4000, len - done)
            val n = if (dirIn) connection.bulkTransfer(endpointIn, data, off + done, chunk, 5000)
            else connection.bulkTransfer(endpointOut, data, off + done, chunk, 5000)
            if (n <= 0) throw IOException("data ${n}")
            done += n
        }
        val csw = ByteArray(13)
        if (connection.bulkTransfer(endpointIn, csw, 13, 5000) != 13) throw IOException("CSW")
        val cswBuf = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN)
        // A wrong signature or a tag from another command means the reply doesn't belong to this
        // CBW.
        if (cswBuf.getInt(0) != 0x53425355 || cswBuf.getInt(4) != currentTag)
            throw IOException("CSW tag ${cswBuf.getInt(4)}/$currentTag")
        // Status 1 throws the subclass that makes sendWithRetry issue REQUEST SENSE; any other
        // nonzero status is a plain IOException.
        if (csw[12].toInt() == 1) throw CommandFailedException("CSW status 1")
        if (csw[12] != 0.toByte()) throw IOException("CSW status ${csw[12]}")
    }

    companion object {
        @JvmField
        val fileIds = mapOf(
            "akfile" to 0, "yzfile" to 1, "jrfile" to 2,
            "elene" to 0, "kkfile" to 1,
        )

        /** Đổi offset trong file thành LBA trên thiết bị */
        @JvmStatic
        fun fileOffsetToLba(storage: UsbMassStorage, off: Long) =
            storage.file.lbas[(off / storage.file.clusterBytes).toInt()] +
                    off % storage.file.clusterBytes / storage.blockSize

        /**
         * Returns the FAT entry for `cluster`, which is the next cluster in the chain. The caller
         * owns `cache`, so repeated lookups in one FAT block read it from the device once.
         */
        @JvmStatic
        fun nextCluster(
            fat32: Boolean,
            fatStart: Long,
            sectorSize: Int,
            cache: HashMap<Long, ByteArray>,
            storage: UsbMassStorage,
            cluster: Long
        ): Long {
            // Elements are 4 or 2 bytes. For example, FAT32 cluster 300 with sectorSize 512 gives
            // byte 1200, block fatStart+2, pos 176.
            val entryOffset = (if (fat32) 4 else 2) * cluster // offset thật của phần tử,
            // The cache key is the block number. A miss reads one block of sectorSize bytes.
            var buf = cache[fatStart + entryOffset / sectorSize]
            if (buf == null) { // cache miss, đọc từ file
                buf = ByteArray(sectorSize)
                storage.sendCommand(0x28, fatStart + entryOffset / sectorSize, buf, 0, sectorSize)
                cache[fatStart + entryOffset / sectorSize] = buf
            }
            val pos = (entryOffset % sectorSize).toInt()
            // FAT32 keeps only the low 28 bits of the entry, while 16-bit entries are returned
            // unchanged.
            return if (fat32) DeviceHelper.readUInt32(pos, buf).toLong() and 0xfffffffL
            else DeviceHelper.readUInt16(pos, buf).toLong()
        }
    }
}
