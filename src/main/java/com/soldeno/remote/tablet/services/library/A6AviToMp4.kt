package com.soldeno.remote.tablet.services.library

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Remuxes the AVI that the A6 writes while it downloads a clip into an MP4, reading the file as it
 * grows. H.264/H.265 video is copied as is; AAC audio is copied, other audio is left out.
 */
object A6AviToMp4 {
    private const val TAG = "A6AviToMp4"

    private class Stream(val video: Boolean, val scale: Int, val rate: Int) {
        var format: MediaFormat? = null
        var track = -1
        var count = 0L
        var mime: String? = null
        var width = 0
        var height = 0
    }

    /**
     * [available] blocks until the AVI holds at least the given number of bytes and returns its size,
     * or -1 when no more bytes will come (download ended, cancelled or stalled).
     * Returns true when an MP4 with at least one video frame was written.
     */
    fun convert(avi: File, mp4: File, cancelled: () -> Boolean, available: (Long) -> Long): Boolean {
        mp4.delete()
        var muxer: MediaMuxer? = null
        var started = false
        var frames = 0
        try {
            RandomAccessFile(avi, "r").use { raf ->
                // Makes sure bytes [0, end) are on disk; false once they never will be.
                fun need(end: Long): Boolean = end <= avi.length() || available(end) >= end
                fun readAt(pos: Long, len: Int): ByteArray? {
                    if (!need(pos + len)) return null
                    val b = ByteArray(len)
                    raf.seek(pos)
                    raf.readFully(b)
                    return b
                }

                val head = readAt(0, 12) ?: return false
                if (String(head, 0, 4, Charsets.US_ASCII) != "RIFF" || String(head, 8, 4, Charsets.US_ASCII) != "AVI ") {
                    Log.w(TAG, "not an AVI")
                    return false
                }
                val streams = ArrayList<Stream>()
                // Audio that arrives before the video track can start, with its time in microseconds.
                val pending = ArrayList<Triple<Stream, ByteArray, Long>>()
                val out = muxer ?: MediaMuxer(mp4.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }

                fun timeUs(s: Stream) = s.count * 1_000_000L * s.scale / s.rate
                fun write(s: Stream, data: ByteArray, key: Boolean, us: Long = timeUs(s)) {
                    val info = MediaCodec.BufferInfo()
                    info.set(0, data.size, us, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    out.writeSampleData(s.track, ByteBuffer.wrap(data), info)
                }

                fun startIfReady() {
                    if (started || streams.any { it.video && it.format == null }) return
                    for (s in streams) s.format?.let { s.track = out.addTrack(it) }
                    out.start()
                    started = true
                    for ((s, data, us) in pending) if (s.track >= 0) write(s, data, true, us)
                    pending.clear()
                }

                // Walks the chunks from offset 12; LIST hdrl, strl and movi are entered, others skipped.
                var pos = 12L
                var current: Stream? = null
                while (!cancelled()) {
                    val hdr = readAt(pos, 8) ?: break
                    val id = String(hdr, 0, 4, Charsets.US_ASCII)
                    val size = ByteBuffer.wrap(hdr, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
                    if (id == "LIST" || id == "RIFF") {
                        pos += 12
                        continue
                    }
                    if (id == "idx1") break
                    val isData = id[0].isDigit() && id[1].isDigit()
                    if (id != "strh" && id != "strf" && !isData) {
                        pos += 8 + size + (size and 1)
                        continue
                    }
                    val body = readAt(pos + 8, size.toInt()) ?: break
                    val le = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                    when {
                        id == "strh" && body.size >= 32 -> {
                            val type = String(body, 0, 4, Charsets.US_ASCII)
                            current = Stream(type == "vids", le.getInt(20).coerceAtLeast(1), le.getInt(24).coerceAtLeast(1))
                                .also { streams.add(it) }
                        }
                        id == "strf" && current != null -> {
                            val s = current
                            if (s.video && body.size >= 20) {
                                val fourcc = String(body, 16, 4, Charsets.US_ASCII).uppercase()
                                s.mime = when (fourcc) {
                                    "H264", "AVC1", "X264" -> MediaFormat.MIMETYPE_VIDEO_AVC
                                    "H265", "HEVC", "HVC1" -> MediaFormat.MIMETYPE_VIDEO_HEVC
                                    else -> null
                                }
                                if (s.mime == null) {
                                    Log.w(TAG, "video codec $fourcc cannot go into MP4")
                                    return false
                                }
                                s.width = le.getInt(4)
                                s.height = Math.abs(le.getInt(8))
                            } else if (!s.video && body.size >= 16 && (le.getShort(0).toInt() and 0xffff) == 0xFF) {
                                // WAVE_FORMAT AAC; the AudioSpecificConfig follows the 18-byte header.
                                val channels = le.getShort(2).toInt()
                                val rate = le.getInt(4)
                                s.format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels).apply {
                                    if (body.size > 18) setByteBuffer("csd-0", ByteBuffer.wrap(body.copyOfRange(18, body.size)))
                                }
                            }
                        }
                        isData -> {
                            val s = streams.getOrNull(id.substring(0, 2).toInt())
                            if (s != null) {
                                // An empty video chunk is a dropped frame: it only takes its time slot.
                                if (s.video && body.isEmpty()) {
                                    s.count++
                                } else if (s.video) {
                                    val key = isKeyFrame(body, s.mime)
                                    if (!started && s.format == null) {
                                        val csd = parameterSets(body, s.mime)
                                        if (csd != null) {
                                            s.format = MediaFormat.createVideoFormat(s.mime!!, s.width, s.height)
                                                .apply { setByteBuffer("csd-0", ByteBuffer.wrap(csd)) }
                                            startIfReady()
                                        }
                                    }
                                    // Frames before the first parameter sets cannot be decoded and are dropped.
                                    if (started && s.track >= 0) {
                                        write(s, body, key)
                                        frames++
                                    }
                                    s.count++
                                } else if (s.format != null && body.isNotEmpty()) {
                                    if (started) {
                                        if (s.track >= 0) write(s, body, true)
                                    } else {
                                        pending.add(Triple(s, body, timeUs(s)))
                                    }
                                    // One AAC frame per chunk holds 1024 samples; the stream's time unit is
                                    // either one frame (scale 1024) or one sample (scale 1).
                                    s.count += if (s.scale == 1) 1024 else 1
                                }
                            }
                        }
                    }
                    // Chunks are padded to an even size.
                    pos += 8 + size + (size and 1)
                }
            }
            if (cancelled() || !started || frames == 0) return false
            muxer?.stop()
            return true
        } catch (e: Exception) {
            Log.w(TAG, "convert failed", e)
            return false
        } finally {
            runCatching { muxer?.release() }
        }
    }

    private fun nalUnits(data: ByteArray): List<IntRange> {
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 3 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 &&
                (data[i + 2].toInt() == 1 || (data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1))) {
                val start = if (data[i + 2].toInt() == 1) i + 3 else i + 4
                starts.add(start)
                i = start
            } else i++
        }
        return starts.mapIndexed { n, s -> s until (starts.getOrNull(n + 1)?.let { it - 3 } ?: data.size) }
    }

    private fun nalType(data: ByteArray, at: Int, mime: String?): Int =
        if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) (data[at].toInt() shr 1) and 0x3f else data[at].toInt() and 0x1f

    private fun isKeyFrame(data: ByteArray, mime: String?): Boolean = nalUnits(data).any { r ->
        r.first < data.size && nalType(data, r.first, mime).let {
            if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) it in 16..21 else it == 5
        }
    }

    /** The SPS and PPS (and the VPS for H.265) of a frame, with start codes, or null if it has none. */
    private fun parameterSets(data: ByteArray, mime: String?): ByteArray? {
        val wanted = if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) setOf(32, 33, 34) else setOf(7, 8)
        val found = nalUnits(data).filter { it.first < data.size && nalType(data, it.first, mime) in wanted }
        if (found.map { nalType(data, it.first, mime) }.toSet() != wanted) return null
        val out = java.io.ByteArrayOutputStream()
        for (r in found) {
            out.write(byteArrayOf(0, 0, 0, 1))
            out.write(data, r.first, r.last - r.first + 1)
        }
        return out.toByteArray()
    }
}
