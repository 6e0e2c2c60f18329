package com.soldeno.remote.tablet.services.library

import java.io.File

/**
 * Persistent cache for library preview thumbnails, keyed per media item.
 *
 * Keys are built from the filename (plus the size for videos):
 *   - photo:  p_<filename>
 *   - video:  v_<filename>_<fileSizeBytes>, or v_<filename>_done when the size is unknown
 *     but the recording has finished
 *
 * When an insert pushes the total over [maxBytes], the oldest entries (by mtime) are
 * evicted (see [trimLocked]).
 *
 * All file access is serialized on a single lock.
 */
class LibraryThumbnailCache(
    private val dir: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {

    private val lock = Any()

    data class Entry(
        val thumbnailBase64: String,
        val fileSize: Long,
        val durationMs: Long,
    )

    /** Deletes every file in the cache directory. Null when the directory can't be listed. */
    fun clear(): Unit? = synchronized(lock) {
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Returns the cached entry for [key], or null. Touches mtime (LRU) on hit;
     * an unreadable entry is deleted.
     */
    fun get(key: String): Entry? = synchronized(lock) {
        val file = fileFor(key)
        if (!file.isFile) return null
        val entry = try {
            val raw = file.readText()
            val nl = raw.indexOf('\n')
            // Stored layout is "<fileSize>|<durationMs>\n<base64>"; a missing or leading newline
            // counts as unreadable.
            val meta = if (nl > 0) raw.substring(0, nl).split('|') else emptyList()
            val thumb = if (nl > 0) raw.substring(nl + 1) else ""
            if (meta.size != 2 || thumb.isEmpty()) null
            else Entry(thumb, meta[0].toLong(), meta[1].toLong())
        } catch (_: Exception) {
            null
        }
        // Corrupt entries, including non-numeric sizes, are removed; a hit refreshes mtime, which
        // trimLocked uses as recency.
        if (entry == null) file.delete() else file.setLastModified(System.currentTimeMillis())
        entry
    }

    /** Writes [entry] for [key] if there is a usable thumbnail, then trims to cap. */
    fun put(key: String, entry: Entry): Unit = synchronized(lock) {
        if (entry.thumbnailBase64.isEmpty()) return
        try {
            dir.mkdirs()
            // Written under a temp name first so readers never see a half-written entry; the
            // ".tmp" ending keeps it out of totalBytes and trimLocked.
            val tmp = File(dir, key + SUFFIX + ".tmp")
            tmp.writeText("${entry.fileSize}|${entry.durationMs}\n${entry.thumbnailBase64}")
            val dest = fileFor(key)
            // File.renameTo may fail onto an existing file on some platforms, so the old entry is
            // removed first.
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                return
            }
            trimLocked()
        } catch (_: Exception) {
            // Caching is best-effort.
        }
    }

    fun totalBytes(): Long = synchronized(lock) {
        dir.listFiles()?.filter { it.name.endsWith(SUFFIX) }?.sumOf { it.length() } ?: 0L
    }

    /**
     * Deletes the oldest entries until the total size is at or under [maxBytes]. Caller
     * holds [lock].
     */
    private fun trimLocked() {
        val files = dir.listFiles()?.filter { it.name.endsWith(SUFFIX) }?.toMutableList() ?: return
        var total = files.sumOf { it.length() }
        if (total <= maxBytes) return
        // Oldest mtime goes first; a single entry larger than maxBytes ends up deleted too.
        files.sortedBy { it.lastModified() }.forEach { f ->
            if (total <= maxBytes) return
            total -= f.length()
            f.delete()
        }
    }

    private fun fileFor(key: String): File = File(dir, key + SUFFIX)

    companion object {
        // 104,857,600 bytes.
        const val DEFAULT_MAX_BYTES: Long = 100L * 1024 * 1024
        private const val SUFFIX = ".thumb"

        /** Takes the last path segment of [filename] and makes it a safe file-name component. */
        private fun sanitize(filename: String): String {
            val tail = filename.substringAfterLast('/')
            // "DCIM/clip 01.mp4" becomes "clip_01.mp4".
            return tail.replace(Regex("[^A-Za-z0-9._-]"), "_")
        }

        fun photoKey(filename: String): String = "p_" + sanitize(filename)

        /** Null when the size is unknown and the recording has not finished. */
        fun videoKey(filename: String, fileSize: Long, recordingFinished: Boolean = false): String? =
            when {
                // Size in the key means a file whose size changed misses the old thumbnail, e.g.
                // "v_a.mp4_2048".
                fileSize > 0 -> "v_" + sanitize(filename) + "_" + fileSize
                recordingFinished -> "v_" + sanitize(filename) + "_done"
                else -> null
            }
    }
}
