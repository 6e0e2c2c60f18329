/*
 * Lets a remote client browse, preview, play and download the clips and photos stored on the A6
 * recorder, which is reached through UsbDvrCapture, and reports every result through
 * SocketManager. Public calls only capture a token and queue work on one single-thread executor,
 * so the list, offset, filter and capture fields are changed in call order on that thread.
 * Listener callbacks pass data back through volatile fields and latches that the executor thread
 * waits on. A session counter lets close() or a newer open() drop batches still queued, and a
 * separate counter does the same for downloads. open() must run first; close() cancels work and
 * releases the device.
 */
package com.soldeno.remote.tablet.services.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.util.Base64
import android.util.Log
import app.camera2.CameraSource
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import dvr.PlaybackListener
import dvr.UsbDvrCapture
import app.obralin.ExtraCameraStreamer
import app.socket.SocketManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class A6LibraryService private constructor(private val context: Context) {

    /**
     * Every task runs here one at a time, so a long thumbnail or download wait delays every later
     * call, close() included.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "a6-library") }

    /**
     * One playlist entry; timeMs comes from parseTime and is 0 when the datetime cannot be read.
     */
    data class Item(val position: Int, val index: Int, val type: Int,
                    val name: String, val timeMs: Long, val locked: Boolean) {
        /**
         * Bitwise OR of index and type; this is the argument sent with PLAY and DOWNLOAD.
         */
        val code get() = index or type
        val isImage get() = type and 0x8000 != 0
    }

    /**
     * Both lists are sorted newest first, and the offsets count the items already sent in the
     * current paging.
     */
    private var videos: List<Item> = emptyList()
    private var photos: List<Item> = emptyList()
    private var videoOffset = 0
    private var photoOffset = 0
    private var filter: String? = null

    /**
     * Bumped by open and close; queued tasks compare the token they captured and quit when it no
     * longer matches.
     */
    @Volatile
    private var session = 0

    /**
     * Set true before the device is started and false only in closeSession; a running download
     * treats false as a cancel.
     */
    @Volatile
    var active = false
        private set

    /**
     * cancelDownload bumps this, so any download whose token was taken earlier, whether running or
     * still queued, sees itself cancelled.
     */
    @Volatile
    private var downloadCancel = 0

    /**
     * Stays 0 until a positive total arrives; while it is 0, no progress is pushed.
     */
    @Volatile
    private var downloadTotal = 0L

    /**
     * 0 while a transfer runs, 1 when done, -1 on error; it is reset before each DOWNLOAD command.
     */
    @Volatile
    private var downloadEnd = 0

    /**
     * Name of the clip being played; frames are forwarded only while this is non-null, and they
     * are labelled with it.
     */
    @Volatile
    private var playing: String? = null
    private var lastFrameMs = 0L
    /**
     * Reused across frames until the padded size changes.
     */
    private var frameBitmap: Bitmap? = null

    @Volatile
    private var capture: UsbDvrCapture? = null

    @Volatile
    private var playlistJson: String? = null

    @Volatile
    private var playlistLatch: CountDownLatch? = null

    @Volatile
    private var exitLatch: CountDownLatch? = null

    fun open(filterType: String?) {
        // The session is incremented before queueing, so tasks queued earlier fail their token
        // check.
        val token = ++session
        executor.execute { openSession(filterType, token) }
    }

    fun reload(filterType: String?) {
        // reload keeps the session and offsets, so it sends the next page; a close or open between
        // queueing and running cancels it.
        val token = session
        executor.execute {
            if (token != session) return@execute
            // A null filterType keeps the current filter.
            filter = filterType ?: filter
            // With no capture it reopens the device and relists; on failure it still sends
            // complete so the client stops waiting.
            if (capture == null && !(ensureCamera() && loadList())) {
                sendComplete()
                return@execute
            }
            sendBatch(token)
        }
    }

    fun close() {
        // Stops any queued or running batch at its next item.
        ++session
        executor.execute { closeSession() }
    }

    fun cancelDownload() {
        downloadCancel++
    }

    fun download(filename: String) {
        val token = downloadCancel
        executor.execute { download(filename, token) }
    }

    fun play(filename: String) = executor.execute {
        val name = filename.substringAfterLast('/')
        // Only videos are searched, by base name, so any path prefix on filename is ignored.
        val item = videos.firstOrNull { it.name == name }
        if (item == null) {
            Log.w(TAG, "A6 play: unknown $name")
            return@execute
        }
        val a6 = capture ?: return@execute
        // playing is set before PLAY so the first frames are forwarded, and lastFrameMs is zeroed
        // so the first one is not throttled.
        playing = name
        lastFrameMs = 0L
        a6.sendCommand(PLAY, item.code)
    }

    fun stopPlayback() = executor.execute {
        playing = null
        capture?.sendCommand(STOP)
    }

    fun control(action: String, positionMs: Long) = executor.execute {
        val a6 = capture ?: return@execute
        when (action) {
            "pause", "resume" -> a6.sendCommand(PAUSE_RESUME)
            "seek" -> if (a6.configJson?.optInt("") == 1 && positionMs >= 0L) {
                a6.sendCommand(SEEK, (positionMs / 1000).toInt())
            }
        }
    }

    fun capturePhoto() = executor.execute {
        val a6 = capture ?: return@execute
        a6.sendCommand(SNAPSHOT)
        // Gives the recorder a fixed 1.5 s before relisting; the newest photo is then first in
        // photos.
        Thread.sleep(1500)
        loadList()
        val item = photos.firstOrNull() ?: return@execute
        val (deviceId, tabletId) = ids() ?: return@execute
        val b64 = thumbnail(item, 1) ?: return@execute
        SocketManager.getInstance(context)
            .sendLibraryImage(deviceId, imageSize(b64), item.timeMs, tabletId, item.name, b64)
    }

    private fun ids(): Pair<String, String>? {
        // Both ids are required; when either is missing or empty, every sender here returns
        // without sending.
        val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", null).orEmpty()
        val tabletId = prefs.getString("tabletId", null).orEmpty()
        if (deviceId.isEmpty() || tabletId.isEmpty()) return null
        return deviceId to tabletId
    }

    private fun openSession(filterType: String?, token: Int) {
        // Stale token check. The filter is replaced even by null, and the offsets reset only after
        // a successful list.
        if (token != session) return
        this.filter = filterType

        if (!ensureCamera()) {
            Log.w(TAG, "A6 library: camera unavailable")
            sendComplete()
            return
        }
        if (!loadList()) {
            sendComplete()
            return
        }

        videoOffset = 0
        photoOffset = 0
        sendBatch(token)
    }

    private fun closeSession() {
        playing = null
        // Cancels any transfer, then waits up to 3 s for playbackExited before stopping capture;
        // exitLatch is stored before PLAYBACK_EXIT so a quick callback still finds it.
        capture?.let { a6 ->
            a6.sendCommand(DOWNLOAD, DOWNLOAD_CANCEL)
            val latch = CountDownLatch(1).also { exitLatch = it }
            a6.sendCommand(PLAYBACK_EXIT)
            latch.await(EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            exitLatch = null
            a6.stopCapture()
        }
        capture = null
        active = false
        videos = emptyList()
        photos = emptyList()
        videoOffset = 0
        photoOffset = 0
    }

    private fun ensureCamera(): Boolean {
        // A capture whose configuration has loaded is reused; one that never loaded it is stopped
        // and replaced.
        capture?.let { if (it.configJson != null) return true; it.stopCapture(); capture = null }

        // active is true from here on, so isActive reports the library as holding the device while
        // it starts.
        active = true
        SoldenoVisionArbiter.preemptA6(context)

        // Release the camera if the extra-camera streamer currently holds it
        val streamer = ExtraCameraStreamer.getInstance(context)
        if (streamer.source == CameraSource.A6) {
            synchronized(streamer) {
                streamer.release()
            }
        }
        ExtraCameraStreamer.stopPublishing("")

        // Frame buffers from the first callback are ignored; playback frames arrive through
        // onSurfaceFrame instead.
        val a6 = UsbDvrCapture(
            context,
            { _: ByteBuffer, _: Int, _: Int -> },
            { reason: String -> Log.w(TAG, "A6 library camera lost: $reason") },
            ::onSurfaceFrame
        )
        a6.playbackListener = events
        // capture is kept even if no configuration arrives, and the next ensureCamera then
        // replaces it.
        if (!a6.startCapture()) return false
        capture = a6

        // Polls every 100 ms for up to 15 s and stops early if the capture reports a stall.
        val deadline = System.currentTimeMillis() + OPEN_TIMEOUT_MS
        while (a6.configJson == null && !a6.stalled && System.currentTimeMillis() < deadline)
            Thread.sleep(100)
        return a6.configJson != null
    }

    /**
     * Callbacks only set fields and release latches; the work itself stays on the executor thread.
     */
    private val events = object : PlaybackListener {
        override fun playlist(total: Int, json: String) {
            playlistJson = json
            playlistLatch?.countDown()
        }

        override fun playbackExited() {
            exitLatch?.countDown()
        }

        override fun playbackStopped() {
        }

        override fun downloadProgress(chunk: Int, total: Int) {
            // A non-positive total never overwrites one already known.
            if (total > 0) downloadTotal = total.toLong()
        }

        override fun downloadDone(path: String?) {
            downloadEnd = 1
        }

        override fun downloadError() {
            downloadEnd = -1
        }

        override fun playing(code: Int, errorCode: Int) {
        }
    }

    /**
     * Returns true with empty lists when the configuration check fails, and false only when no
     * playlist JSON arrives in time; a parse error also gives empty lists but true.
     */
    private fun loadList(): Boolean {
        val a6 = capture ?: return false
        val config = a6.configJson
        if (config == null || !config.optBoolean("")) {
            videos = emptyList()
            photos = emptyList()
            return true
        }

        // The latch and old JSON are reset before the request, so a previous playlist is never
        // reused.
        val latch = CountDownLatch(1)
        playlistLatch = latch
        playlistJson = null
        a6.sendCommand(PLAYBACK_LOAD, 0)
        latch.await(LIST_TIMEOUT_MS, TimeUnit.MILLISECONDS)

        // sortedByDescending is stable, so this reversal still decides the order among equal
        // timestamps, such as entries with unreadable times (0).
        val reverse = (a6.configJson?.optInt("", 0) ?: 0) != 0
        val items = runCatching {
            // runCatching is inline, so this returns false from loadList itself, not just from the
            // lambda.
            val json = playlistJson ?: return false
            val array = JSONObject(json).getJSONArray("list")
            val indexes = (0 until array.length()).let { if (reverse) it.reversed() else it }
            indexes.map { array.getJSONObject(it) }
                .filter { it.optString("name").isNotEmpty() }
                .map {
                    // A missing index or type defaults to -1, and the next filter drops that
                    // entry.
                    Item(
                        it.optInt("position"), it.optInt("index", -1), it.optInt("type", -1),
                        it.optString("name"), parseTime(it.optString("datetime")),
                        it.optBoolean("isLock")
                    )
                }
                .filter { it.index >= 0 && it.type >= 0 }
                .sortedByDescending { it.timeMs }
        }.getOrElse {
            Log.w(TAG, "playlist json: $it")
            emptyList()
        }

        videos = items.filter { !it.isImage }
        photos = items.filter { it.isImage }
        return true
    }

    private fun parseTime(datetime: String): Long {
        // Only the first 14 digits count; for example, a datetime with 12 digits gives 0 and sorts
        // last.
        val digits = datetime.filter { it.isDigit() }.take(14)
        if (digits.length != 14) return 0L
        return runCatching { SimpleDateFormat("", Locale.US).parse(digits) }.getOrNull()?.time ?: 0L
    }

    /**
     * Sends one page: up to 24 photo thumbnails, each one fetched from the device, or up to 60
     * video entries. For example, with 130 videos, successive calls send 0–59, 60–119, then
     * 120–129 followed by complete. A stale token returns without moving the offset.
     */
    private fun sendBatch(token: Int) {
        val (deviceId, tabletId) = ids() ?: return
        val socket = SocketManager.getInstance(context)

        if (filter == "photo") {
            val end = minOf(photoOffset + PHOTOS_PER_PAGE, photos.size)
            for (p in photos.subList(photoOffset, end)) {
                if (token != session) return
                // A photo whose thumbnail fails is skipped, but the offset still moves past it.
                val b64 = thumbnail(p, 1) ?: continue
                socket.sendLibraryImage(deviceId, imageSize(b64), p.timeMs, tabletId, p.name, b64)
            }
            photoOffset = end
            if (end >= photos.size) sendComplete()
            return
        }

        // The "event" filter keeps only locked clips, and videoOffset indexes into this filtered
        // list.
        val source = if (filter == "event") videos.filter { it.locked } else videos
        val end = minOf(videoOffset + VIDEOS_PER_PAGE, source.size)
        for (i in videoOffset until end) {
            if (token != session) return
            val v = source[i]
            // The size is sent as 0, and the duration is taken from neighbours in the same
            // filtered list.
            socket.sendLibraryVideo(deviceId, tabletId, v.name, 0L, durationOf(source, i), v.timeMs)
        }
        videoOffset = end
        if (end >= source.size) sendComplete()
    }

    private fun sendComplete() {
        val (deviceId, tabletId) = ids() ?: return
        SocketManager.getInstance(context).sendLibraryComplete(deviceId, tabletId)
    }

    // Estimates a clip's length from the gap to its neighbours in the time-sorted list
    private fun durationOf(list: List<Item>, index: Int): Long {
        // Gaps count only between 1 s and 10 min. For times 300 000, 240 000 and 100 000, index 0
        // gets the older gap of 60 000, and index 2 gets the newer gap of 140 000; with no valid
        // gap the result is 60 s.
        fun ok(ms: Long) = ms in 1_000L..600_000L

        val newer = if (index > 0) list[index - 1].timeMs - list[index].timeMs else -1L
        val older = if (index + 1 < list.size) list[index].timeMs - list[index + 1].timeMs else -1L
        return when {
            ok(newer) -> newer
            ok(older) -> older
            else -> 60_000L
        }
    }

    /**
     * Approximate decoded size, which may overcount padding by up to 2; 8 characters give 6.
     */
    private fun imageSize(base64: String): Long = base64.length * 3L / 4

    private fun onSurfaceFrame(image: Image) {
        val name = playing ?: return
        val now = System.currentTimeMillis()
        // At most one frame per 125 ms, about 8 per second.
        if (now - lastFrameMs < FRAME_INTERVAL_MS) return
        lastFrameMs = now

        val (deviceId, tabletId) = ids() ?: return
        val plane = image.planes[0]
        // Width including row padding: a rowStride of 2560 with a pixelStride of 4 gives 640.
        val paddedWidth = plane.rowStride / plane.pixelStride
        var bitmap = frameBitmap
        if (bitmap == null || bitmap.width != paddedWidth || bitmap.height != image.height) {
            bitmap = Bitmap.createBitmap(paddedWidth, image.height, Bitmap.Config.ARGB_8888)
            frameBitmap = bitmap
        }

        // Rewinds so the copy starts at the first pixel.
        plane.buffer.rewind()
        // The last row may come without its padding; the copy needs the whole padded bitmap
        val pixels = if (plane.buffer.remaining() >= bitmap.byteCount) plane.buffer
            else ByteBuffer.allocate(bitmap.byteCount).put(plane.buffer).rewind()
        bitmap.copyPixelsFromBuffer(pixels)

        val jpeg = ByteArrayOutputStream()
        // When rows are padded, the visible width is cropped out before compressing.
        val frame = if (paddedWidth == image.width) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)

        val socket = SocketManager.getInstance(context)
        val b64 = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
        socket.sendPlaybackFrame(deviceId, tabletId, b64, name)
    }

    /**
     * Returns the cached JPEG when present. Otherwise it downloads the item into part.bin and
     * decodes the first complete JPEG in the first 256 KiB, or a partial one after a stall, then
     * re-encodes it at quality 80 into the cache. part.bin and downloadEnd are shared, so only one
     * fetch may run at a time.
     */
    private fun thumbnail(item: Item, sample: Int): String? {
        val a6 = capture ?: return null
        val dir = File(context.cacheDir, "a6_lib/thumbs").apply { mkdirs() }
        // The cache key includes the time and sample size, so a renamed or resampled entry gets
        // its own file.
        val cached = File(dir, "${item.name}.${item.timeMs}.$sample.jpg")
        if (!cached.exists()) {
            val part = File(dir, "part.bin").apply { delete() }
            val start = System.currentTimeMillis()
            downloadEnd = 0
            if (!a6.sendCommand(DOWNLOAD, item.code, part.absolutePath.toByteArray())) return null

            var region: Pair<Int, Int>? = null
            var lastSize = 0L
            var lastGrowth = start
            while (System.currentTimeMillis() - start < THUMB_TIMEOUT_MS) {
                // Once the device reports an end or error, one last search is made before
                // stopping.
                if (downloadEnd != 0) {
                    region = firstJpeg(part)
                    break
                }
                region = firstJpeg(part)
                if (region != null) break

                val now = System.currentTimeMillis()
                val size = part.length()
                if (size != lastSize) {
                    lastSize = size
                    lastGrowth = now
                } else if (lastSize > 0 && now - lastGrowth > THUMB_STALL_MS) {
                    region = partialJpeg(part)
                    break
                }
                Thread.sleep(THUMB_POLL_MS)
            }

            // The cancel is always sent, and the short pause lets the device settle before
            // part.bin is read and deleted.
            a6.sendCommand(DOWNLOAD, DOWNLOAD_CANCEL)
            Thread.sleep(THUMB_SETTLE_MS)
            val bitmap = region?.let {
                BitmapFactory.decodeByteArray(
                    readHead(part), it.first, it.second - it.first,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                )
            }
            part.delete()
            if (bitmap == null) return null

            FileOutputStream(cached).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out) }
            bitmap.recycle()
        }
        return Base64.encodeToString(cached.readBytes(), Base64.NO_WRAP)
    }

    /**
     * Reads at most 256 KiB; a short read is trimmed, and any error gives an empty array.
     */
    private fun readHead(file: File): ByteArray = runCatching {
        file.inputStream().use { stream ->
            val buf = ByteArray(minOf(file.length(), THUMB_MAX_SCAN.toLong()).toInt())
            var read = 0
            while (read < buf.size) {
                val n = stream.read(buf, read, buf.size - read)
                if (n <= 0) break
                read += n
            }
            if (read == buf.size) buf else buf.copyOf(read)
        }
    }.getOrElse { ByteArray(0) }

    private fun firstJpeg(file: File): Pair<Int, Int>? {
        // Files under 4096 bytes are not scanned. The returned end is exclusive, covering the
        // two-byte end marker.
        if (file.length() < 4096) return null
        val buf = readHead(file)
        val soi = indexOf(buf, byteArrayOf(), 0).takeIf { it >= 0 } ?: return null
        val eoi = indexOf(buf, byteArrayOf(), soi + 2).takeIf { it > soi } ?: return null
        return soi to eoi + 2
    }

    private fun partialJpeg(file: File): Pair<Int, Int>? {
        val buf = readHead(file)
        val soi = indexOf(buf, byteArrayOf(), 0).takeIf { it >= 0 } ?: return null
        // The range runs to the end of what was read, so decoding may give a truncated image or
        // null.
        return soi to buf.size
    }

    /**
     * Plain scan that returns the first match at or after from, or -1, including when the needle
     * is longer than the haystack.
     */
    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        val last = haystack.size - needle.size
        var i = from
        while (i <= last) {
            var j = 0
            while (j < needle.size && haystack[i + j] == needle[j]) j++
            if (j == needle.size) return i
            i++
        }
        return -1
    }

    private fun download(filename: String, token: Int) {
        val name = filename.substringAfterLast('/')
        val item = videos.firstOrNull { it.name == name } ?: return Unit.also {
            Log.w(TAG, "A6 download: unknown $name")
        }
        val a6 = capture ?: return
        val (deviceId, tabletId) = ids() ?: return
        // True after cancelDownload, or once closeSession clears active.
        val cancelled = {
            token != downloadCancel || !active
        }

        // Playback is stopped first, since the same device serves the transfer.
        if (playing != null) {
            playing = null
            a6.sendCommand(STOP)
        }

        val cache = File(context.cacheDir, "").apply { mkdirs() }
        val avi = File(cache, name)
        val mp4 = File(cache, name.substringBeforeLast('.') + "")
        try {
            // The AVI is removed before uploading, so only the MP4 remains on disk.
            if (fetchAndConvert(a6, item, avi, mp4, cancelled, deviceId to tabletId)) {
                avi.delete()
                if (upload(deviceId to tabletId, name, mp4, cancelled)) return
            }
            // -1.0 progress tells the client the download failed; nothing is sent when it was
            // cancelled.
            if (!cancelled()) {
                SocketManager.getInstance(context).sendLibraryVideoProgress(deviceId, tabletId, name, -1.0)
            }
        } finally {
            avi.delete()
            mp4.delete()
        }
    }

    /**
     * Starts the device transfer into avi and converts while the file grows. available is the read
     * gate given to the converter, and it blocks until bytes arrive.
     */
    private fun fetchAndConvert(
        a6: UsbDvrCapture, item: Item, avi: File, mp4: File,
        cancelled: () -> Boolean, ids: Pair<String, String>
    ): Boolean {
        avi.delete()
        val started = System.currentTimeMillis()
        downloadEnd = 0
        downloadTotal = 0L
        if (!a6.sendCommand(DOWNLOAD, item.code, avi.absolutePath.toByteArray())) return false

        var lastSize = 0L
        var lastGrowth = started
        val socket = SocketManager.getInstance(context)
        var lastPush = 0L

        // Blocks until the recorder has written at least target bytes; -1 on end, cancel or stall
        fun available(target: Long): Long {
            val now = System.currentTimeMillis()
            // Progress is pushed at most once a second; a target of 5 000 000 with a total of 20
            // 000 000 sends 0.25.
            if (now - lastPush >= PROGRESS_INTERVAL_MS && downloadTotal > 0) {
                lastPush = now
                socket.sendLibraryVideoProgress(ids.first, ids.second, item.name,
                    (target.toDouble() / downloadTotal).coerceIn(0.0, 1.0))
            }
            while (true) {
                val size = avi.length()
                // Size is checked before the end flag, so bytes written before completion are
                // still returned.
                if (size >= target) return size
                if (downloadEnd != 0 || cancelled()) return -1
                val t = System.currentTimeMillis()
                if (size != lastSize) {
                    lastSize = size
                    lastGrowth = t
                } else if (t - lastGrowth > DOWNLOAD_STALL_MS) return -1
                Thread.sleep(30)
            }
        }

        return try {
            A6AviToMp4.convert(avi, mp4, cancelled, ::available)
        } finally {
            // Cancels only a transfer the device has not finished or failed.
            if (downloadEnd == 0) {
                a6.sendCommand(DOWNLOAD, DOWNLOAD_CANCEL)
                Thread.sleep(300)
            }
        }
    }

    private fun upload(ids: Pair<String, String>, name: String, file: File, cancelled: () -> Boolean): Boolean {
        val library = LibraryService.getInstance(context)
        val bytes = file.readBytes()
        // The chunk count rounds up: 8 000 000 bytes give 3 chunks, the last 1 000 000. An empty
        // file sends nothing and returns true.
        val total = (bytes.size + UPLOAD_CHUNK - 1) / UPLOAD_CHUNK
        for (i in 0 until total) {
            // Cancellation is checked before each chunk, and the last index carries the final
            // flag.
            if (cancelled()) return false
            val chunk = bytes.copyOfRange(i * UPLOAD_CHUNK, minOf((i + 1) * UPLOAD_CHUNK, bytes.size))
            if (!library.uploadVideoChunk(ids.first, ids.second, name, chunk, i, total, i == total - 1)) {
                Log.w(TAG, "A6 upload $name: chunk $i/$total failed")
                return false
            }
        }
        return true
    }

    companion object {
        private const val TAG = "A6Library"

        private const val OPEN_TIMEOUT_MS = 15_000L
        private const val LIST_TIMEOUT_MS = 15_000L
        private const val EXIT_TIMEOUT_MS = 3_000L
        private const val DOWNLOAD_STALL_MS = 15_000L

        private const val VIDEOS_PER_PAGE = 60
        private const val PHOTOS_PER_PAGE = 24

        private const val FRAME_INTERVAL_MS = 125L
        private const val PROGRESS_INTERVAL_MS = 1000L
        private const val JPEG_QUALITY = 60

        private const val THUMB_TIMEOUT_MS = 4_000L
        private const val THUMB_STALL_MS = 500L
        private const val THUMB_POLL_MS = 20L
        private const val THUMB_SETTLE_MS = 100L
        private const val THUMB_MAX_SCAN = 256 * 1024

        private const val SNAPSHOT = 3
        private const val PLAYBACK_LOAD = -2147483643
        private const val PLAYBACK_EXIT = -2147483647
        private const val DOWNLOAD = 35
        private const val DOWNLOAD_CANCEL = 65535
        private const val PLAY = 6
        private const val PAUSE_RESUME = -2147483641
        private const val SEEK = 48
        private const val STOP = 8

        private const val UPLOAD_CHUNK = 3_500_000

        /**
         * Single process-wide instance, built on the application context so no activity is held.
         */
        @Volatile
        private var INSTANCE: A6LibraryService? = null

        /** The library holds the A6 DVR (set while it opens, lists and downloads). */
        fun isActive(): Boolean = INSTANCE?.active == true

        /**
         * Double-checked locking: the second null check stops two threads from both creating an
         * instance.
         */
        fun getInstance(context: Context): A6LibraryService = INSTANCE ?: synchronized(this) {
            INSTANCE ?: A6LibraryService(context.applicationContext).also { INSTANCE = it }
        }
    }
}
