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
import dvr.UsbMassStorage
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

class DeviceHelper {
    /**
     * Fast path reads the instance without locking. The locked re-check means callers of this
     * helper never create a second streamer. The given context is stored as is, not its
     * applicationContext.
     */
    fun getStreamer(context: Context): app.camera.CameraStreamer {
        val quit = app.camera.CameraStreamer.instance
        if (quit != null) {
            return quit
        }
        synchronized(this) {
            val again = app.camera.CameraStreamer.instance
            return again ?: app.camera.CameraStreamer(context).also {
                app.camera.CameraStreamer.instance = it
            }
        }
    }

    /**
     * Same double-checked pattern as getStreamer, but the instance holds the application context.
     */
    fun getCommandHandler(context: Context): CommandHandler {
        val definition = CommandHandler.instance
        if (definition != null) {
            return definition
        }
        synchronized(this) {
            val ref: CommandHandler? = CommandHandler.instance
            return ref ?: CommandHandler(context.applicationContext).also {
                CommandHandler.instance = it
            }
        }
    }

    fun getSocketManager(context: Context): SocketManager {
        val registry: SocketManager? = SocketManager.instance
        if (registry != null) {
            return registry
        }
        synchronized(this) {
            val state: SocketManager? = SocketManager.instance
            return state ?: SocketManager(context.applicationContext).also {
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
        val frame = CameraSettingsService.instance
        if (frame != null) {
            return frame
        }
        synchronized(this) {
            val callback: CameraSettingsService? = CameraSettingsService.instance
            return callback ?: CameraSettingsService(context.applicationContext).also {
                CameraSettingsService.instance = it
            }
        }
    }

    fun getCameraStreamer(context: Context): CameraStreamer {
        val recyclerActivity = CameraStreamer.instance
        if (recyclerActivity != null) {
            return recyclerActivity
        }
        synchronized(this) {
            val buffer: CameraStreamer? = CameraStreamer.instance
            return buffer ?: CameraStreamer(context.applicationContext).also {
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

    /**
     * Like getStreamer, this passes the given context rather than its applicationContext.
     */
    fun getExtraCameraStreamer(context: Context): ExtraCameraStreamer {
        val data = ExtraCameraStreamer.instance
        if (data != null) {
            return data
        }
        synchronized(this) {
            val screen: ExtraCameraStreamer? = ExtraCameraStreamer.instance
            return screen ?: ExtraCameraStreamer(context).also {
                ExtraCameraStreamer.instance = it
            }
        }
    }

    /**
     * Cancels the pending release and takes the lingering camera under the lock, then stops it
     * outside the lock. A second call finds null and does nothing.
     */
    fun stopPublishing(reason: String) {
        val libraryName: UsbDvrCapture?
        synchronized(this) {
            ExtraCameraStreamer.mainHandler.removeCallbacks(ExtraCameraStreamer.releaseTask)
            val can = ExtraCameraStreamer.lingeringCamera
            ExtraCameraStreamer.lingeringCamera = null
            libraryName = can
        }
        libraryName?.stopCapture()
    }

    companion object {
        /** While the A6 library holds the DVR, no native capture may open it. */
        @JvmStatic
        fun isNativeCaptureDisabled(): Boolean = A6LibraryService.isActive()

        fun sourceToCode(sourceId: CameraSource): Int {
            // Codes follow the position of the constant in CameraSource
            return when (sourceId.ordinal) {
                // Ordinals not listed here, such as 0 to 2 and 7, all map to 104.
                3 -> 100
                8 -> 110
                4 -> 101
                5 -> 102
                6 -> 103
                else -> 104
            }
        }

        /**
         * CSeq is the request's length, so "OPTIONS *" sends CSeq: 9. The request is written as
         * UTF-8, the Kotlin default.
         */
        fun sendRtspRequest(dataStream: OutputStream, input: DataInputStream, request: String, headers: String): String {
            val packet = "$request RTSP/1.0\r\nCSeq: ${request.length}\r\n${headers}\r\n\r\n"
            dataStream.write(packet.toByteArray())
            dataStream.flush()
            val type = StringBuilder()
            // Reads one byte at a time up to the blank line that ends the headers.
            // readUnsignedByte throws EOFException if the stream ends first.
            while (!type.endsWith("\r\n\r\n")) {
                type.append(input.readUnsignedByte().toChar())
            }
            val result = "Content-Length: (\\d+)".toRegex().find(type)
            // With no Content-Length the count is 0, so nothing is skipped and only the header
            // block is consumed.
            val skipped = result?.groupValues?.get(1)?.toInt() ?: 0
            input.skipBytes(skipped)
            if (type.isNotEmpty()) {
                return type.toString()
            } else {
                throw IllegalStateException(type.lineSequence().first().toString())
            }
        }

        /**
         * Little-endian: bytes 01 00 02 00 give 0x00020001 = 131073. Returns a Long so values
         * above Int.MAX_VALUE stay positive. Needs data + 3 within the array.
         */
        fun readUInt32(data: Int, l: ByteArray): Long {
            val length = UsbMassStorage.fileIds
            return readUInt16(data, l).toLong() or (readUInt16(data + 2, l).toLong() shl 16)
        }

        fun sourceFromName(context: String?): CameraSource {
            // Null is handled as a blank string. Names that match no key or alias fall back to
            // A8_DASHCAM.
            val reference = context?.trim()?.lowercase() ?: ""
            for (value in CameraSource.all) {
                if (value.key == reference || value.aliases.contains(reference)) {
                    return value
                }
            }
            return CameraSource.A8_DASHCAM
        }

        fun sourceName(source: CameraSource): String {
            return when (source.ordinal) {
                3 -> "usb"
                8 -> "a6"
                else -> "cam360"
            }
        }

        /**
         * Depth-first search for a file named after a registry shortName. A path to a file
         * searches its parent directory instead. Returns null if nothing matches.
         */
        fun findUsbPath(service: String?): String? {
            if (service == null) return null
            val path = File(service)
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
                    var advance: String? = file.name
                    // Storage-like names are resolved through canonicalPath, following links, and
                    // searched first. Exceptions are dropped so one bad entry does not end the
                    // scan.
                    try {
                        if (advance?.contains("usbdisk") == true
                            || advance?.contains("udisk") == true || advance?.matches("USB\\d+".toRegex()) == true
                            || advance?.startsWith("USB") == true) {
                            val entity = file.canonicalPath
                            val wrapper = File(entity)
                            if (wrapper.exists() && wrapper.canRead()) {
                                advance = findUsbPath(entity)
                                if (!advance.isNullOrEmpty()) {
                                    return advance
                                }
                            }
                        }
                    } catch (segment: Exception) {
                    }
                    if (file.isFile) {
                        AppRegistry.getInstance()
                        for (figure in AppRegistry.apps) {
                            if (file.name != figure.shortName) continue
                            val mapper = file.absolutePath
                            AppRegistry.getInstance()
                            // Finding a match also changes the registry's default entry.
                            AppRegistry.currentApp = figure
                            return mapper
                        }
                        continue
                    }
                    if (file.isDirectory) {
                        val rule = file.absolutePath
                        var filter = 0
                        for (deleteRecursive in rule.indices) {
                            if (rule[deleteRecursive] == '/') {
                                filter++
                            }
                        }
                        // More than 4 slashes is skipped, so "/storage/USB1/a/b" is searched but
                        // "/storage/USB1/a/b/c" is not. This limits the recursion depth.
                        if (filter > 4) continue
                        val boolean = file.name.contains("usbdisk") || file.name.contains("udisk")
                        if (!boolean) {
                            if (file.absolutePath.contains("sdcard")
                                && Build.MODEL != "sp7731e_1h10_native" && !Build.BRAND.startsWith("FYT")) {
                                continue
                            }
                        }
                        val resolve = file.listFiles()
                        if (resolve != null) {
                            // Directories with more than 20 entries are skipped unless named
                            // usbdisk or udisk.
                            if (resolve.size > 20 && !boolean) {
                                continue
                            }
                        }
                        advance = findUsbPath(file.absolutePath)
                        if (!advance.isNullOrEmpty()) {
                            return advance
                        }
                    }
                }
            }
            return null
        }

        /**
         * Search order: fixed mount dirs against each shortName, then usb/udisk mounts from
         * /proc/mounts, then the AppListHolder roots. The first hit wins.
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
            for (figure in AppRegistry.apps) {
                val permission = figure.shortName
                // 0..8 covers all nine entries of usbDirs.
                for (i in 0..8) {
                    val stream = "${usbDirs[i]}/$permission"
                    if (File(stream).exists()) {
                        AppRegistry.getInstance()
                        AppRegistry.currentApp = figure
                        return stream
                    }
                }
            }
            val values = mutableListOf<String>()
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec("cat /proc/mounts")
                val buffer = BufferedInputStream(process.getInputStream())
                val reader = BufferedReader(InputStreamReader(buffer))
                while (true) {
                    val readLine = reader.readLine()
                    if (readLine == null) break
                    val ex = readLine.split(" ")
                    if (ex.size < 2) continue
                    // The second field of a /proc/mounts line is the mount point. Lowercase is
                    // used only for matching, and the original case is kept.
                    val newValues = ex[1]
                    val file = newValues.lowercase(Locale.getDefault())
                    if (file.contains("udisk") || file.contains("usb")) {
                        val operator = File(newValues)
                        if (operator.isDirectory && operator.canRead() && operator.canWrite()) {
                            values.add(newValues)
                        }
                    }
                }
                reader.close()
                buffer.close()
            } catch (r: Exception) {
                // If /proc/mounts cannot be read, the search starts from /storage instead.
                values.add("/storage")
            } finally {
                // Ends the process and closes its streams, also when reading failed partway.
                process?.destroy()
            }
            if (values.isNotEmpty()) {
                for (p in values) {
                    usbPath = findUsbPath(p)
                    if (!usbPath.isNullOrEmpty()) break
                }
            }
            // The default roots are added only once, when the holder is first created.
            if (AppListHolder.instance == null) {
                AppListHolder.instance = AppListHolder()
                val str = AppListHolder.items
                str.add("/storage/")
                str.add("/mnt/m_internal_storage")
                str.add("/mnt/")
                str.add("/UsbStorage/")
            }
            for (p in AppListHolder.items) {
                if (!usbPath.isNullOrEmpty()) break
                usbPath = findUsbPath(p)
            }
            return usbPath
        }

        /**
         * Little-endian, with each byte masked to unsigned: 0x34, 0x12 gives 0x1234 = 4660.
         */
        fun readUInt16(offset: Int, x: ByteArray): Int {
            val index = x[offset].toInt() and 255
            val high = x[offset + 1].toInt() and 255
            return index or (high shl 8)
        }

        /**
         * Only IOException counts as unavailable. The socket is always closed, and errors on close
         * are ignored.
         */
        fun isVisionSocketAvailable(): Boolean {
            val obj = LocalSocket()
            try {
                obj.connect(LocalSocketAddress("com.soldeno.vision.extra", LocalSocketAddress.Namespace.ABSTRACT))
                return true
            } catch (_: IOException) {
                return false
            } finally {
                try {
                    obj.close()
                } catch (_: Throwable) {
                }
            }
        }

        @JvmStatic
        fun sendCommand(command: String) {
            Socket().use { socket: Socket ->
                socket.connect(InetSocketAddress("127.0.0.1", 19002), 1000)
                socket.soTimeout = 2000
                val os: OutputStream = socket.getOutputStream()
                val `is` = DataInputStream(socket.getInputStream())
                // 12 + 4 + 16 + 32 bytes make a 64-byte greeting, the same size as the reply read
                // next.
                val helloHeader = byteArrayOf(-1, 0, 0, 0, 0, 0, 0, 0, 0, 127, 3, 0) + "NULL".toByteArray(StandardCharsets.UTF_8) + ByteArray(16) + ByteArray(32)
                os.write(helloHeader)
                `is`.readFully(ByteArray(64))
                val configField = byteArrayOf(5) + "READY".toByteArray(StandardCharsets.UTF_8) + byteArrayOf(11) + "Socket-Type".toByteArray(StandardCharsets.UTF_8) + byteArrayOf(0, 0, 0, 4) + "PUSH".toByteArray(StandardCharsets.UTF_8)
                // The prefix byte holds the config size, which is 26.
                os.write(byteArrayOf(4, configField.size.toByte()) + configField)
                `is`.readUnsignedByte()
                // The reply is one byte followed by a length byte, and that many bytes are
                // skipped.
                `is`.skipBytes(`is`.readUnsignedByte())
                val commandBytes = command.toByteArray(StandardCharsets.UTF_8)
                // The length is a single byte, so the frame is only well formed for commands of up
                // to 255 UTF-8 bytes.
                os.write(byteArrayOf(0, commandBytes.size.toByte()) + commandBytes)
                os.flush()
                // Waits 100 ms after flushing before use closes the socket. Timeouts and errors
                // reach the caller.
                Thread.sleep(100L)
            }
        }
    }
}
