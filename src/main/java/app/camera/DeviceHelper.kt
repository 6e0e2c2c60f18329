/*
 * Creates process-wide singletons for camera, command, socket and playback services, and offers
 * static helpers the camera code shares. Each getter checks the type's static instance, then
 * rechecks under a lock before constructing it. The companion maps CameraSource constants to
 * numeric codes and short names by ordinal, parses names back into sources, and reads
 * little-endian integers from byte arrays. It also sends RTSP requests over a given stream,
 * searches USB storage for a file named after a registered app (setting AppRegistry.currentApp on
 * success), probes a local abstract socket, and pushes a text command over a localhost TCP
 * connection.
 */
package app.camera

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import app.camera2.CameraSource
import app.camera2.CameraSettingsService
import app.camera2.CameraStreamer
import app.camera2.PlaybackCamera
import app.command.CommandHandler
import app.obralin.ExtraCameraStreamer
import app.registry.AppListHolder
import app.registry.AppRegistry
import app.socket.SocketManager
import app.socket.SocketService
import com.soldeno.remote.tablet.services.library.A6LibraryService
import dvr.UsbDvrCapture
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Creation is serialized by locking this helper object, so it only excludes calls made on the same
 * DeviceHelper; the inner recheck stops a second construction when two such calls both saw null.
 */
class DeviceHelper {
    /**
     * Builds app.camera.CameraStreamer from the context exactly as passed, unlike
     * getCameraStreamer, which builds the app.camera2 type from the application context.
     */
    fun getStreamer(context: Context): app.camera.CameraStreamer {
        val existing = app.camera.CameraStreamer.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            val again = app.camera.CameraStreamer.instance
            return again ?: app.camera.CameraStreamer(context).also {
                app.camera.CameraStreamer.instance = it
            }
        }
    }

    fun getCommandHandler(context: Context): CommandHandler {
        val existing = CommandHandler.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            val again: CommandHandler? = CommandHandler.instance
            // Only the application context reaches the constructor, so the singleton holds a
            // context that lives as long as the process.
            return again ?: CommandHandler(context.applicationContext).also {
                CommandHandler.instance = it
            }
        }
    }

    fun getSocketManager(context: Context): SocketManager {
        val existing: SocketManager? = SocketManager.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            val again: SocketManager? = SocketManager.instance
            return again ?: SocketManager(context.applicationContext).also {
                SocketManager.instance = it
            }
        }
    }

    fun getSocketService(context: Context): SocketService {
        val service = SocketService.instance
        if (service != null) {
            return service
        }
        synchronized(this) {
            val manager: SocketService? = SocketService.instance
            return manager ?: SocketService(context.applicationContext).also {
                SocketService.instance = it
            }
        }
    }

    fun getCameraSettingsService(context: Context): CameraSettingsService {
        val existing = CameraSettingsService.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            val again: CameraSettingsService? = CameraSettingsService.instance
            return again ?: CameraSettingsService(context.applicationContext).also {
                CameraSettingsService.instance = it
            }
        }
    }

    /**
     * Returns the app.camera2 CameraStreamer, a different type from the one getStreamer returns;
     * the two singletons are stored and created independently.
     */
    fun getCameraStreamer(context: Context): CameraStreamer {
        val existing = CameraStreamer.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            val again: CameraStreamer? = CameraStreamer.instance
            return again ?: CameraStreamer(context.applicationContext).also {
                CameraStreamer.instance = it
            }
        }
    }

    fun getPlaybackCamera(context: Context): PlaybackCamera {
        val service = PlaybackCamera.instance
        if (service != null) {
            return service
        }
        synchronized(this) {
            val holder: PlaybackCamera? = PlaybackCamera.instance
            return holder ?: PlaybackCamera(context.applicationContext).also {
                PlaybackCamera.instance = it
            }
        }
    }

    fun getExtraCameraStreamer(context: Context): ExtraCameraStreamer {
        val existing = ExtraCameraStreamer.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            val again: ExtraCameraStreamer? = ExtraCameraStreamer.instance
            // Unlike most getters here, this one passes the caller's context unchanged to the
            // constructor.
            return again ?: ExtraCameraStreamer(context).also {
                ExtraCameraStreamer.instance = it
            }
        }
    }

    /**
     * Cancels the pending ExtraCameraStreamer release task and takes the lingering capture out of
     * the shared field, both under the lock.
     */
    fun stopPublishing(reason: String) {
        val lingering: UsbDvrCapture?
        synchronized(this) {
            ExtraCameraStreamer.mainHandler.removeCallbacks(ExtraCameraStreamer.releaseTask)
            lingering = ExtraCameraStreamer.lingeringCamera
            ExtraCameraStreamer.lingeringCamera = null
        }
        // Stopped outside the lock; because the field was cleared under the lock, only one
        // concurrent caller receives a given capture to stop.
        lingering?.stopCapture()
    }

    companion object {
        /** While the A6 library holds the DVR, no native capture may open it. */
        @JvmStatic
        fun isNativeCaptureDisabled(): Boolean = A6LibraryService.isActive()

        fun sourceToCode(sourceId: CameraSource): Int {
            // Codes follow the position of the constant in CameraSource
            return when (sourceId.ordinal) {
                3 -> 100
                8 -> 110
                4 -> 101
                5 -> 102
                6 -> 103
                else -> 104
            }
        }

        fun sendRtspRequest(dataStream: OutputStream, input: DataInputStream, request: String, headers: String): String {
            // CSeq carries the length of the request text, e.g. a 20-character request sends CSeq:
            // 20; the headers string is inserted as-is, followed by the terminating blank line.
            val packet = "$request RTSP/1.0\r\nCSeq: ${request.length}\r\n${headers}\r\n\r\n"
            dataStream.write(packet.toByteArray())
            dataStream.flush()
            val response = StringBuilder()
            // Reads one byte at a time until the header block's closing blank line;
            // readUnsignedByte throws EOFException if the peer closes first.
            while (!response.endsWith("\r\n\r\n")) {
                response.append(input.readUnsignedByte().toChar())
            }
            val contentLength = "Content-Length: (\\d+)".toRegex().find(response)
            // The body announced by Content-Length is skipped so the stream is positioned at the
            // next response; with no such header nothing is skipped and only the header text is
            // returned.
            val skipped = contentLength?.groupValues?.get(1)?.toInt() ?: 0
            input.skipBytes(skipped)
            if (response.isNotEmpty()) {
                return response.toString()
            } else {
                throw IllegalStateException(response.lineSequence().first().toString())
            }
        }

        fun readUInt32(offset: Int, bytes: ByteArray): Long {
            // Little-endian: bytes 01 02 03 04 at offset give 0x04030201; offset + 3 must lie
            // inside the array. A Long keeps values above Int.MAX_VALUE positive.
            return readUInt16(offset, bytes).toLong() or (readUInt16(offset + 2, bytes).toLong() shl 16)
        }

        fun sourceFromName(name: String?): CameraSource {
            // Null becomes an empty key; matching ignores case and surrounding spaces, checking
            // each source's key and aliases in CameraSource.all order, so the first match wins.
            val key = name?.trim()?.lowercase() ?: ""
            for (value in CameraSource.all) {
                if (value.key == key || value.aliases.contains(key)) {
                    return value
                }
            }
            // Any name without a match falls back to A8_DASHCAM instead of failing.
            return CameraSource.A8_DASHCAM
        }

        fun sourceName(source: CameraSource): String {
            // Also ordinal-based: position 3 gives usb, position 8 gives a6, every other position
            // cam360.
            return when (source.ordinal) {
                3 -> "usb"
                8 -> "a6"
                else -> "cam360"
            }
        }

        /**
         * Depth-first search under dir for a file whose name equals a registered app's shortName;
         * on a hit it sets AppRegistry.currentApp to that app and returns the file's absolute
         * path, otherwise null. A path naming a file is searched from its parent directory.
         */
        fun findUsbPath(dir: String?): String? {
            if (dir == null) return null
            val path = File(dir)
            if (!path.exists() || !path.canRead()) return null
            val directory = if (path.isDirectory) {
                path.listFiles()
            } else {
                path.parentFile.listFiles()
            }
            if (directory != null) {
                if (directory.size < 1) {
                    return null
                }
                for (file in directory) {
                    var name: String? = file.name
                    try {
                        // Entries named like USB storage are followed through their canonical
                        // path, which resolves symlinks, and searched first; any exception only
                        // skips this step for that entry.
                        if (name?.contains("usbdisk") == true
                            || name?.contains("udisk") == true || name?.matches("USB\\d+".toRegex()) == true
                            || name?.startsWith("USB") == true) {
                            val canonicalPath = file.canonicalPath
                            val canonical = File(canonicalPath)
                            if (canonical.exists() && canonical.canRead()) {
                                name = findUsbPath(canonicalPath)
                                if (!name.isNullOrEmpty()) {
                                    return name
                                }
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                    // A plain file counts only when its name exactly equals an app's shortName;
                    // other files are skipped.
                    if (file.isFile) {
                        AppRegistry.getInstance()
                        for (app in AppRegistry.apps) {
                            if (file.name != app.shortName) continue
                            AppRegistry.getInstance()
                            AppRegistry.currentApp = app
                            return file.absolutePath
                        }
                        continue
                    }
                    if (file.isDirectory) {
                        val dirPath = file.absolutePath
                        var slashes = 0
                        for (i in dirPath.indices) {
                            if (dirPath[i] == '/') {
                                slashes++
                            }
                        }
                        // Depth limit: /storage/USB1/a/b has four slashes and is searched,
                        // /storage/USB1/a/b/c has five and is skipped.
                        if (slashes > 4) continue
                        val isUsbDisk = file.name.contains("usbdisk") || file.name.contains("udisk")
                        if (!isUsbDisk) {
                            // Paths containing sdcard are skipped except on the listed model or
                            // FYT-branded builds; usbdisk and udisk directories bypass this check.
                            if (file.absolutePath.contains("sdcard")
                                && Build.MODEL != "sp7731e_1h10_native" && !Build.BRAND.startsWith("FYT")) {
                                continue
                            }
                        }
                        val entries = file.listFiles()
                        if (entries != null) {
                            // Directories with more than 20 entries are skipped unless named
                            // usbdisk or udisk; an unlistable directory (null listing) is still
                            // recursed into.
                            if (entries.size > 20 && !isUsbDisk) {
                                continue
                            }
                        }
                        name = findUsbPath(file.absolutePath)
                        if (!name.isNullOrEmpty()) {
                            return name
                        }
                    }
                }
            }
            return null
        }

        /**
         * Tries three sources in order and returns the first hit: fixed USB directories joined
         * with each app's shortName, then usb or udisk mount points from /proc/mounts, then the
         * AppListHolder roots; null when all fail.
         */
        fun findUsbMountPath(): String? {
            var usbPath: String? = null
            val usbDirs = arrayOf(
                "/storage/USB3",
                "/storage/USB2",
                "/storage/USB1",
                "/storage/USB4",
                "/storage/usbdisk",
                "/mnt/usbdisk",
                "/storage/usb",
                "/storage/udisk",
                "/mnt/usb"
            )
            AppRegistry.getInstance()
            for (app in AppRegistry.apps) {
                val shortName = app.shortName
                // 0..8 covers all nine usbDirs; apps form the outer loop, so registry order takes
                // priority over directory order.
                for (i in 0..8) {
                    val candidate = "${usbDirs[i]}/$shortName"
                    if (File(candidate).exists()) {
                        AppRegistry.getInstance()
                        AppRegistry.currentApp = app
                        return candidate
                    }
                }
            }
            val mountPoints = mutableListOf<String>()
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec("cat /proc/mounts")
                val buffer = BufferedInputStream(process.getInputStream())
                val reader = BufferedReader(InputStreamReader(buffer))
                while (true) {
                    val readLine = reader.readLine()
                    if (readLine == null) break
                    // Each /proc/mounts line is space-separated with the mount point in the second
                    // field; only readable, writable directories with usb or udisk in that path
                    // are kept.
                    val fields = readLine.split(" ")
                    if (fields.size < 2) continue
                    val mountPoint = fields[1]
                    val lower = mountPoint.lowercase(Locale.getDefault())
                    if (lower.contains("udisk") || lower.contains("usb")) {
                        val mountDir = File(mountPoint)
                        if (mountDir.isDirectory && mountDir.canRead() && mountDir.canWrite()) {
                            mountPoints.add(mountPoint)
                        }
                    }
                }
                reader.close()
                buffer.close()
            } catch (e: Exception) {
                // If the mounts cannot be read, /storage is searched instead.
                mountPoints.add("/storage")
            } finally {
                // Ends the process and closes its streams, also when reading failed partway.
                process?.destroy()
            }
            if (mountPoints.isNotEmpty()) {
                for (p in mountPoints) {
                    usbPath = findUsbPath(p)
                    if (!usbPath.isNullOrEmpty()) break
                }
            }
            // The default roots are added only when AppListHolder is first created here; an
            // existing instance keeps whatever items it already holds.
            if (AppListHolder.instance == null) {
                AppListHolder.instance = AppListHolder()
                val roots = AppListHolder.items
                roots.add("/storage/")
                roots.add("/mnt/m_internal_storage")
                roots.add("/mnt/")
                roots.add("/UsbStorage/")
            }
            for (p in AppListHolder.items) {
                // These roots are skipped entirely once a mount-point search has found a path.
                if (!usbPath.isNullOrEmpty()) break
                usbPath = findUsbPath(p)
            }
            return usbPath
        }

        fun readUInt16(offset: Int, bytes: ByteArray): Int {
            val low = bytes[offset].toInt() and 255
            val high = bytes[offset + 1].toInt() and 255
            return low or (high shl 8)
        }

        fun isVisionSocketAvailable(): Boolean {
            // Only probes whether something listens on the abstract-namespace name; nothing is
            // sent, and the socket is closed in every case.
            val socket = LocalSocket()
            try {
                socket.connect(LocalSocketAddress("com.soldeno.vision.extra", LocalSocketAddress.Namespace.ABSTRACT))
                return true
            } catch (_: IOException) {
                return false
            } finally {
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
            }
        }

        @JvmStatic
        fun sendCommand(command: String) {
            // Connects to port 19002 on localhost with a 1 s connect timeout and a 2 s read
            // timeout; timeouts and early closes propagate as exceptions, and use closes the
            // socket on return or throw.
            Socket().use { socket: Socket ->
                socket.connect(InetSocketAddress("127.0.0.1", 19002), 1000)
                socket.soTimeout = 2000
                val os: OutputStream = socket.getOutputStream()
                val `is` = DataInputStream(socket.getInputStream())
                // The greeting is 12 + 4 + 16 + 32 = 64 bytes, and exactly 64 bytes are read back
                // before anything else is sent.
                val helloHeader = byteArrayOf(-1, 0, 0, 0, 0, 0, 0, 0, 0, 127, 3, 0) + "NULL".toByteArray(StandardCharsets.UTF_8) + ByteArray(16) + ByteArray(32)
                os.write(helloHeader)
                `is`.readFully(ByteArray(64))
                val configField = byteArrayOf(5) + "READY".toByteArray(StandardCharsets.UTF_8) + byteArrayOf(11) + "Socket-Type".toByteArray(StandardCharsets.UTF_8) + byteArrayOf(0, 0, 0, 4) + "PUSH".toByteArray(StandardCharsets.UTF_8)
                // This frame carries the field's size in one byte ahead of the field itself.
                os.write(byteArrayOf(4, configField.size.toByte()) + configField)
                `is`.readUnsignedByte()
                // The reply is consumed as one leading byte, then a length byte and that many
                // bytes, before the command goes out.
                `is`.skipBytes(`is`.readUnsignedByte())
                val commandBytes = command.toByteArray(StandardCharsets.UTF_8)
                // The command uses the same framing: a zero byte, a one-byte length, then the
                // UTF-8 bytes.
                os.write(byteArrayOf(0, commandBytes.size.toByte()) + commandBytes)
                os.flush()
                // The socket stays open 100 ms after the flush before use closes it.
                Thread.sleep(100L)
            }
        }
    }
}
