/*
 * Finds a supported USB mass-storage device, parses its FAT boot sector and root directory itself,
 * and hands the first known DVR file to the native AbstractDvr library, which reads it through
 * reader.ioHandle. startCapture checks presence and permission and starts a capture thread;
 * stopCapture clears capturing, interrupts and joins that thread, then calls release.
 * startDvrPlayback builds the native handle under lock and then blocks while capturing stays true
 * and the device stays listed. release, sendCommand and that setup all hold lock.
 */
package dvr

import app.camera.DeviceHelper
import app.camera.DispatchTask
import com.soldeno.remote.tablet.services.webrtc.CameraImageListener
import com.zallalor.coredvr.AbstractDvr

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import org.json.JSONObject

import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class UsbDvrCapture(
    context: Context,
    @Volatile @JvmField var onYuvFrame: ((buffer: ByteBuffer, width: Int, height: Int) -> Unit)?,
    @Volatile var onLost: (reason: String) -> Unit,
    val onFrame: ((Image) -> Unit)?
) {

    /**
     * findSupportedDevice accepts only devices matching one of these vendor/product pairs.
     */
    companion object {
        /** VID/PID pairs of supported A6 devices. */
        val supportedDevices = listOf(
            0x1B3F to 0x8301
        )
    }

    val context = context.applicationContext
    val handlerThread by lazy { HandlerThread("a6-callbacks").also { it.start() } }
    val usbManager = this.context.getSystemService(UsbManager::class.java)!!
    val dvr: AbstractDvr by lazy { AbstractDvr() }
    val lock = Any()
    /**
     * 0 means not connected; release zeroes it before teardown, so sendCommand then returns false.
     */
    @Volatile var nativeHandle: Long = 0
    var imageReader: ImageReader? = null
    @Volatile @JvmField var frameBuffer: YuvShareBuffer? = null
    @Volatile @JvmField var configJson: JSONObject? = null
    @Volatile @JvmField var playbackListener: PlaybackListener? = null
    var claimedInterface: Pair<UsbDeviceConnection, UsbInterface>? = null

    /**
     * Clearing it ends the polling loop in startDvrPlayback within about 500 ms.
     */
    @Volatile var capturing = false
    var captureThread: Thread? = null
    @Volatile @JvmField var frameCount: Long = 0
    @Volatile var stalled = false

    val callback = DvrEventForwarder(this)

    /**
     * Each resource is nulled after closing, so a second call frees nothing. The native calls
     * share one runCatching: an exception skips the remaining native calls, but the closing below
     * still happens.
     */
    fun release() {
        synchronized(lock) {
            val h = nativeHandle; nativeHandle = 0
            if (h != 0L) runCatching {
                if (imageReader != null) dvr.nativeCleanSurface(h)
                dvr.nativeCloseShareYUV(h)
                dvr.nativeDisconnect(h)
                dvr.nativeDestroy(h)
            }
            frameBuffer?.close(); frameBuffer = null
            imageReader?.close(); imageReader = null
            configJson = null
            claimedInterface?.let { (conn, usb) ->
                runCatching { conn.releaseInterface(usb) }
                runCatching { conn.close() }
            }
            claimedInterface = null
        }
    }

    /** Send an arbitrary cmd byte + optional payload. Returns false when not connected. */
    fun sendCommand(cmd: Int, arg: Int = 0, data: ByteArray? = null): Boolean = synchronized(lock) {
        val h = nativeHandle
        if (h == 0L) return false
        dvr.nativeCmdAny(h, cmd, arg, data); true
    }

    /** Scan connected USB devices for one we recognize and that advertises a Mass Storage interface. */
    fun findSupportedDevice() = usbManager.deviceList.values.firstOrNull { device ->
        supportedDevices.any { it.first == device.vendorId && it.second == device.productId } &&
        (0 until device.interfaceCount).any { index ->
            val usbInterface = device.getInterface(index)
            usbInterface.interfaceClass == 8 && usbInterface.interfaceSubclass == 6 && usbInterface.interfaceProtocol == 0x50
        }
    }

    /**
     * Throws IOException when the volume is not FAT or no known file exists; otherwise it blocks
     * until capturing turns false, the device leaves the list, or the thread is interrupted.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun startDvrPlayback(usb: UsbDevice) {
        val storageInterface = (0 until usb.interfaceCount).map { usb.getInterface(it) }
            .first { it.interfaceClass == 8 && it.interfaceSubclass == 6 && it.interfaceProtocol == 0x50 }
        val bulkEndpoints = (0 until storageInterface.endpointCount).map { storageInterface.getEndpoint(it) }
            .filter { it.type == 2 }
        val connection = usbManager.openDevice(usb) ?: error("openDevice null")
        // force = true lets Android detach any kernel driver; on failure the connection is closed
        // before throwing.
        if (!connection.claimInterface(storageInterface, true)) { connection.close(); error("claimInterface") }
        // Stored at once so release can free it even if a later step throws.
        synchronized(lock) { claimedInterface = connection to storageInterface }
        val inEp = bulkEndpoints.first { it.direction == UsbConstants.USB_DIR_IN }
        val outEp = bulkEndpoints.first { it.direction == UsbConstants.USB_DIR_OUT }
        val reader = UsbMassStorage(connection, inEp, outEp)
        val info = ByteArray(8)
        // Bytes 4 to 7 of the 8-byte reply, read big-endian by ByteBuffer, give the block size;
        // values outside 512 to 4096, such as 0 or 8192, fall back to 512.
        reader.sendWithRetry(ByteArray(10).apply { this[0] = 0x25 }, info, 0, info.size, true)
        val bs = ByteBuffer.wrap(info).getInt(4)
        reader.blockSize = bs.takeIf { it >= 512 && it < 4097 } ?: 512
        var buf = ByteArray(reader.blockSize)
        reader.sendCommand(0x28, 0, buf, 0, buf.size)
        // Block 0 counts as a boot sector when its first byte and the 16-bit value at offset 11
        // are in these lists; otherwise the partition start comes from offset 454 and that block
        // is read instead.
        val bootSectorFirst = intArrayOf(0xeb, 0xe9).contains(buf[0].toInt() and 0xff) &&
            intArrayOf(512, 1024, 2048, 4096).contains(DeviceHelper.readUInt16(11, buf))
        var partitionStart = if (bootSectorFirst) 0L else DeviceHelper.readUInt32(454, buf)
        if (!bootSectorFirst) { buf = ByteArray(reader.blockSize); reader.sendCommand(0x28, partitionStart, buf, 0, buf.size) }
        val sectorSize = DeviceHelper.readUInt16(11, buf)
        val sectorsPerCluster = buf[13].toInt() and 0xff
        val reservedSectors = DeviceHelper.readUInt16(14, buf)
        val fatCount = buf[16].toInt() and 0xff
        val rootEntries = DeviceHelper.readUInt16(17, buf)
        // A 16-bit FAT size of 0 selects the 32-bit value at offset 36 and also marks the volume
        // as FAT32.
        val sectorsPerFat = DeviceHelper.readUInt16(22, buf).toLong().let { if (it == 0L) DeviceHelper.readUInt32(36, buf) else it }
        val fat32 = DeviceHelper.readUInt16(22, buf) == 0
        // All addresses below count in device blocks, so the sector size must equal the block
        // size.
        if (sectorSize != reader.blockSize || sectorsPerCluster == 0) throw IOException("not FAT ($sectorSize/${reader.blockSize}/$sectorsPerCluster)")
        // Example: partitionStart 2048, 32 reserved sectors and 2 FATs of 1000 sectors give
        // fatStart 2080 and rootStart 4080.
        val fatStart = partitionStart + reservedSectors
        val rootStart = fatStart + fatCount.toLong() * sectorsPerFat
        // The fixed root directory is rounded up to whole sectors. For example, 512 entries of 32
        // bytes with 512-byte sectors take 32 sectors. On FAT32, rootEntries is 0, so dataStart
        // equals rootStart.
        val dataStart = rootStart + (rootEntries * 32 + sectorSize - 1) / sectorSize
        val clusterBytes = sectorsPerCluster * sectorSize
        val chainCache = HashMap<Long, ByteArray>()
        // On FAT32 the root directory is the cluster chain starting at the number at offset 44;
        // otherwise it is one span at rootStart whose length is the root entry bytes rounded up to
        // whole sectors.
        val clusters: List<Pair<Long, Int>> = if (fat32) buildList {
            var cur = DeviceHelper.readUInt32(44, buf)
            // Cluster numbers below 2 or at the end-of-chain markers stop the walk, and the walk
            // is capped at 64 clusters. Cluster n starts at (n - 2) * sectorsPerCluster + dataStart; for
            // example, cluster 5 with sectorsPerCluster 8 and dataStart 1000 starts at block 1024.
            while (cur >= 2 && cur < if (fat32) 0x0FFFFFF8L else 0xFFF8L) { if (size >= 64) break; add((cur - 2) * sectorsPerCluster + dataStart to clusterBytes)
        cur = UsbMassStorage.nextCluster(fat32, fatStart, sectorSize, chainCache, reader, cur) }
        } else listOf(rootStart to ((rootEntries * 32 + sectorSize - 1) / sectorSize * sectorSize))
            // Entries are 32 bytes; a first byte of 0 ends that span, and entries with first byte
            // 229, attribute 15, or attribute bit 8 or 16 set are skipped.
            for ((lba, total) in clusters) {
                var dir = ByteArray(total)
                reader.sendCommand(0x28, lba, dir, 0, dir.size)
                for (entry in 0 until dir.size / 32) {
                    var first = dir[32 * entry].toInt() and 255
                    if (first == 0) break
                    var attr = dir[32 * entry + 11].toInt() and 255
                    if (first == 229 || attr == 15 || (attr and 24) != 0) continue
                    // Name and extension are trimmed, lowercased and joined with a dot, e.g.
                    // 'VIDEO   ' and 'BIN' give 'video.bin'; an empty extension adds no dot.
                    val name = (String(dir, 32 * entry, 8, Charsets.US_ASCII).trim().lowercase(Locale.ROOT) +
                            String(dir, 32 * entry + 8, 3, Charsets.US_ASCII).trim().lowercase(Locale.ROOT)
                        .let { if (it.isEmpty()) "" else ".$it" })
                    // Only names in UsbMassStorage.fileIds are used; the mapped value becomes the
                    // file's week.
                    val week = UsbMassStorage.fileIds[name] ?: continue
                    val fileSize = DeviceHelper.readUInt32(32 * entry + 28, dir)
                    // The first cluster joins the high 16 bits at offset 20 with the low 16 bits
                    // at offset 26.
                    var cluster = (DeviceHelper.readUInt16(32 * entry + 20, dir).toLong() shl 16) or DeviceHelper.readUInt16(32 * entry + 26, dir).toLong()
                    val chain = ArrayList<Long>()
                    // The chain stops at an end or invalid cluster or once it covers the file
                    // size, capped at 1 MiB; 32768-byte clusters and a 100000-byte file give 4
                    // addresses.
                    while (cluster >= 2 && cluster < (if (fat32) 0x0FFFFFF8L else 0xFFF8L) && chain.size.toLong() * clusterBytes < minOf(fileSize, 1048576L)) { chain.add((cluster - 2) * sectorsPerCluster + dataStart); cluster = UsbMassStorage.nextCluster(fat32, fatStart, sectorSize, chainCache, reader, cluster) }
                    reader.file = DvrFile(name, week, fileSize, clusterBytes, chain.toLongArray())
                    val dvrFile = reader.file

                    val cfg = JSONObject()
                        .put("recordTime", -1).put("brightness", -1)
                        .put("isReverse", false).put("position", 0)
                        .put("isAudioEnable", true).put("isGpsEnable", false)
                        .put("positionDefault", -1).put("isMirror", false)

                    // The whole native setup holds lock, so release and sendCommand never run in
                    // the middle of it. If nativeConnect fails, the handle is destroyed and
                    // nativeHandle is not assigned.
                    synchronized(lock) {
                        val h = dvr.nativeCreate(callback, cfg.toString())
                        dvr.nativeSetIOHandle(h, reader.ioHandle)
                        val connectCfg = JSONObject()
                            .put("dvr", "/${dvrFile.name}")
                            .put("week", dvrFile.week)
                            .put("io", true)
                            .put("hashCode", usb.deviceName.hashCode())
                        if (!dvr.nativeConnect(h, connectCfg.toString())) {
                            dvr.nativeDestroy(h); error("nativeConnect")
                        }
                        nativeHandle = h
                        dvr.nativeSetPreviewEffective(h, true)
                        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, month, day of month,
                        // hour of day, minute and second; months count from 0, hence the +1.
                        Calendar.getInstance().let { c ->
                            dvr.nativeSyncTime(h, c[1], c[2] + 1, c[5], c[11], c[12], c[13])
                        }
                        dvr.nativeOpenShareYUV(h, 1280, 720)
                        // The ImageReader exists only when onFrame is set, which is also the only
                        // case in which release calls nativeCleanSurface.
                        onFrame?.let { sink ->
                            val ir = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2)
                            // Its listener runs on handlerThread, which is started lazily by this
                            // first use.
                            ir.setOnImageAvailableListener(CameraImageListener(this@UsbDvrCapture, sink), Handler(handlerThread.looper))
                            imageReader = ir
                            dvr.nativeAddSurface(h, 0, ir.surface)
                        }
                    }
                    // Block this thread while capturing and the device stays plugged in.
                    while (capturing) {
                        // Presence means findSupportedDevice still returns a device with the same
                        // deviceName.
                        val stillPresent = findSupportedDevice()?.deviceName == usb.deviceName
                        if (!stillPresent) return
                        try { Thread.sleep(500) } catch (_: InterruptedException) { return }
                    }
                    // Returns after the first matching file, so later entries are never examined.
                    return
                }
            }
        throw IOException("no dvr file")
    }

    /**
     * Find the A6, request USB permission if needed, and start the capture thread.
     *
     * @return true if the capture thread was started.
     */
    fun startCapture(): Boolean {
        val dev = findSupportedDevice()
        if (dev == null) {
            Log.w("A6Capture", "A6 not plugged")
            return false
        }
        // Without permission a request is sent and false returned; startCapture has to be called
        // again after permission is granted.
        if (!usbManager.hasPermission(dev)) {
            Log.w("A6Capture", "No USB permission for A6 — requesting")
            usbManager.requestPermission(dev, PendingIntent.getBroadcast(
                context, 0,
                Intent("${context.packageName}.A6_PERMISSION").setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE
            ))
            return false
        }
        frameCount = 0; stalled = false
        capturing = true
        captureThread = Thread(DispatchTask(this, dev, 22), "a6-capture")
            .apply { start() }
        return true
    }

    /**
     * capturing is cleared first to end the polling loop, the interrupt cuts its sleep short, and
     * release runs after at most a 3-second join, whether or not the thread has finished.
     */
    fun stopCapture() {
        capturing = false
        captureThread?.interrupt()
        runCatching { captureThread?.join(3000) }
        captureThread = null
        release()
    }
}
