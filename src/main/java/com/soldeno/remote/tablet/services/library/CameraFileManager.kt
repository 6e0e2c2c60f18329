package com.soldeno.remote.tablet.services.library

import android.util.Log
import com.huiying.cameramjpeg.UvcCamera
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages file operations with the camera
 * Handles reading file lists, getting file info, and reading file contents
 */
class CameraFileManager private constructor() {

    /**
     * MAX_FILES sets the size of each name request, not a cap on the total list.
     */
    private val MAX_FILES = 100
    /**
     * FILE_LENGTH is the bytes allowed per filename in a list reply.
     */
    private val FILE_LENGTH = 64

    private val PHOTO_TYPE = 3
    private var VIDEO_TYPE = 0
    
    // Cache for file lists: fileType -> Pair(timestamp, fileList)
    private val fileListCache = ConcurrentHashMap<Int, Pair<Long, List<String>>>()
    
    /**
     * This clears both types, so the next call of either getter fetches again, whatever age it
     * passes.
     */
    fun invalidateFileListCache() {
        fileListCache.clear()
    }
    
    /**
     * Convert 4-byte array (little-endian) to Int
     */
    private fun bytesToInt(bytes: ByteArray): Int {
        if (bytes.size < 4) return 0
        // Little-endian: bytes [0x10, 0x27, 0x00, 0x00] give 0x2710 = 10000. Arrays shorter than
        // four bytes give 0, which the size check in readFileFromCameraLocked refuses.
        return ((bytes[3].toInt() and 0xFF) shl 24) or
               ((bytes[2].toInt() and 0xFF) shl 16) or
               ((bytes[1].toInt() and 0xFF) shl 8) or
               (bytes[0].toInt() and 0xFF)
    }
    
    /**
     * Get cached file list or fetch and cache it
     */
    private fun cachedFileList(
        fileType: Int,
        maxCacheAgeMs: Long,
        fetchBlock: () -> List<String>
    ): List<String> {
        // A zero or negative maxCacheAgeMs skips the cache lookup. A non-empty result is still
        // stored for later callers that pass a positive age. An entry exactly maxCacheAgeMs old
        // still counts as fresh.
        if (maxCacheAgeMs > 0) {
            val cached = fileListCache[fileType]
            if (cached != null) {
                val age = System.currentTimeMillis() - cached.first
                if (age <= maxCacheAgeMs) {
                    return cached.second
                }
            }
        } 
        val fileList = fetchBlock()
        if (fileList.isNotEmpty()) {
            // Only non-empty lists are stored, stamped with the time of the fetch.
            fileListCache[fileType] = Pair(System.currentTimeMillis(), fileList)
        } else {
            // Empty-list (which includes most command failures)
            // should not suppress future retries for up to maxCacheAgeMs.
            fileListCache.remove(fileType)
        }
        return fileList
    }
    

    /**
     * Close file reading operation
     */
    private fun closeReadFile(camera: UvcCamera) {
        try {
            // Closes the open read with a 64-byte zero buffer. Errors are swallowed so it can be
            // called on every exit path, including after a failed open.
            camera.o(0x42, 0x53, 0, 0, 64, ByteArray(64))
        } catch (error: Exception) {
            // Ignore - close might fail if file wasn't open
        }
    }


    
    /**
     * Get video filenames from camera (respects cache if maxCacheAgeMs > 0)
     * Returns list of filenames like "filename.mp4"
     */
    fun getVideoFilenames(maxCacheAgeMs: Long = 0L): List<String> {
        return cachedFileList(VIDEO_TYPE, maxCacheAgeMs) {
            fetchVideoFilenames()
        }
    }
    
    /**
     * Get video metadata (size and duration) from camera
     * Returns Pair(sizeInBytes, durationInMs) or Pair(0, 0) if failed
     */
    fun getVideoMetadata(filename: String): Pair<Long, Long> {
        return try {
            val recvBuf = ByteArray(256)
            val filenameBytes = filename.toByteArray(Charsets.UTF_8)
            val copyLen = minOf(filenameBytes.size, recvBuf.size)
            System.arraycopy(filenameBytes, 0, recvBuf, 0, copyLen)
            
            // This is the same 0xC2/0x07 query as getReadFileInfo, always sent with VIDEO_TYPE.
            // The filename goes in the buffer and the reply overwrites it.
            val result = UvcCamera.f().o(0xC2, 0x07, VIDEO_TYPE, 0, recvBuf.size, recvBuf)
            
            if (result > 0) {
                val response = String(recvBuf, Charsets.UTF_8).trim()
                
                // Parse size and time from response
                val size = parseKeyValueMap(response, "size").toLong()
                // Both values go through the Int parser before widening to Long, so a size above
                // Int.MAX_VALUE reads as 0.
                val duration = parseKeyValueMap(response, "time").toLong()
                
                Pair(size, duration)
            } else {
                Pair(0L, 0L)
            }
        } catch (error: Exception) {
            Pair(0L, 0L)
        }
    }
    
    /**
     * Get photo filenames from camera (respects cache if maxCacheAgeMs > 0)
     * Returns list of filenames like "IMG_123.jpg"
     */
    fun getPhotoFilenames(maxCacheAgeMs: Long = 0L): List<String> {
        return cachedFileList(PHOTO_TYPE, maxCacheAgeMs) {
            fetchPhotoFilenames()
        }
    }
    
    private fun fetchVideoFilenames(): List<String> {
        // When c is false, no command is sent and the list is empty. Empty lists are not cached,
        // so the next call tries again.
        if (!UvcCamera.f().c) {
            return emptyList()
        }
        try {
            val count = getFileCount(VIDEO_TYPE, 0)
            if (count < 1) {
                return emptyList()
            }
            
            return getFileNames(VIDEO_TYPE, 0, count)
        } catch (error: Exception) {
            return emptyList()
        }
    }
    
    private fun fetchPhotoFilenames(): List<String> {
        if (!UvcCamera.f().c) {
            return emptyList()
        }
        try {
            // First get the count
            val count = getFileCount(PHOTO_TYPE, 0)
            
            if (count < 1) {
                return emptyList()
            }
            
            // Then get the file names
            return getFileNames(PHOTO_TYPE, 0, count)
        } catch (error: Exception) {
            return emptyList()
        }
    }
    
    /**
     * Get file count from camera using command 0xC2 (194) with subcommand 5
     */
    private fun getFileCount(fileType: Int, channel: Int): Int {
        try {
            val recvBuf = ByteArray(256)
            val result = UvcCamera.f().o(0xC2, 0x05, fileType, channel, recvBuf.size, recvBuf)
            
            if (result > 0) {
                val response = String(recvBuf, Charsets.UTF_8).trim()
                
                // Parse response format: var count="N";
                val count = parseKeyValueMap(response, "count")
                // Zero files and a failed command both come back as -1. Callers cannot tell them
                // apart, and both lead to an empty list.
                if (count > 0) {
                    return count
                }
            }
        } catch (error: Exception) {
            // Ignore errors
        }
        return -1
    }
    
    /**
     * Get file names from camera using command 0xC2 (194) with subcommand 6 for a specific range
     */
    private fun getFileNameBatch(fileType: Int, channel: Int, startPos: Int, count: Int): List<String> {
        try {
            // 64 bytes per filename
            val maxSize = if (count > 0) {
                // Each name takes FILE_LENGTH bytes of the reply, so 100 names need a 6400-byte
                // buffer.
                FILE_LENGTH * count
            } else {
                FILE_LENGTH * MAX_FILES
            }
            val recvBuf = ByteArray(maxSize)
            
            // Start index is stored in the high 16 bits and end index in the low 16 bits
            val startAndEnd = (startPos shl 16) or (0xFFFF and (if (count > 0) ((startPos + count) - 1) else ((startPos + MAX_FILES) - 1)))
            
            // startAndEnd holds the start index in the high 16 bits and the inclusive end index
            // in the low 16 bits. For startPos 100 and count 100 the end is 199, giving
            // 0x006400C7. Only the end index is masked to 16 bits.
            val result = UvcCamera.f().o(0xC2, 0x06, fileType, startAndEnd, recvBuf.size, recvBuf)
            
            if (result > 0) {
                val response = String(recvBuf, Charsets.UTF_8).trim()
                
                // Response format: filename1.mp4;filename2.mp4;filename3.mp4;
                val filenames = response.split(";")
                    .map { it.trim() }

                // Extensions are compared case-sensitively here, so a name ending in ".JPG" is
                // dropped. The read methods below match ".mp4" and ".mov" ignoring case. The
                // filter also drops empty pieces and the tail of the buffer after the last ';'.
                return filenames.filter { 
                    filename -> filename.isNotEmpty() && (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".mp4") || filename.endsWith(".mov"))
                }
            }
        } catch (error: Exception) {
            // Ignore errors
        }
        return emptyList()
    }
    
    /**
     * Get file names from camera using command 0xC2 (194) with subcommand 6
     */
    private fun getFileNames(fileType: Int, channel: Int, maxCount: Int): List<String> {
        val allFileNames = mutableListOf<String>()
        
        try {
            // Batches of MAX_FILES are requested from index 0, 100, 200 and so on, until a batch
            // comes back empty or the total reaches maxCount. The last batch is kept whole, so the
            // list can hold more than maxCount names.
            if (maxCount > MAX_FILES) {
                var startIndex = 0
                while (allFileNames.size < maxCount) {
                    val currentBatch = getFileNameBatch(fileType, channel, startIndex, MAX_FILES)
                    if (currentBatch.isEmpty()) {
                        break
                    }
                    
                    allFileNames.addAll(currentBatch)
                    
                    if (allFileNames.size >= maxCount) {
                        break
                    }
                    
                    startIndex += MAX_FILES
                }
            } else {
                // For maxCount up to MAX_FILES, one request covers indices 0 to 99, whatever
                // maxCount is.
                val batch = getFileNameBatch(fileType, channel, 0, MAX_FILES)
                allFileNames.addAll(batch)
            }
            
            return allFileNames.filter { 
                filename -> filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".mp4") || filename.endsWith(".mov")
            }
        } catch (error: Exception) {
            // Ignore errors
        }
        // This is reached only after an exception. The names gathered so far are returned without
        // the extension filter.
        return allFileNames
    }
    
    /**
     * Query file info (size) from camera using command 0xC2 (194) with subcommand 7
     * 
     * @param filename Filename to query
     * @param fileType File type: 0 (0x00) for video, 3 (0x03) for photo (default)
     */
    private fun getReadFileInfo(filename: String, fileType: Int = PHOTO_TYPE): Int {
        try {
            // Prepare filename in receive buffer (up to 256 bytes)
            val recvBuf = ByteArray(256)
            // The filename is written into the same buffer that receives the reply. Names longer
            // than 256 UTF-8 bytes are cut off.
            val filenameBytes = filename.toByteArray(Charsets.UTF_8)
            val copyLen = minOf(filenameBytes.size, recvBuf.size)
            System.arraycopy(filenameBytes, 0, recvBuf, 0, copyLen)
            
            // Command: lens=0xC2, com=0x07, params=fileType, recvBuf
            val result = UvcCamera.f().o(0xC2, 0x07, fileType, 0, recvBuf.size, recvBuf)
            if (result > 0) {
                val response = String(recvBuf, Charsets.UTF_8).trim()
                
                // Response format: var size="N";var time="M";
                val size = parseKeyValueMap(response, "size")
                if (size > 0) {
                    return size
                } 
            } 
        } catch (error: Exception) {
            // Ignore errors
        }
        return -1
    }
    
    /**
     * Parse key-value map from camera response
     * Format: var key="value";var key2="value2";
     * Returns 0 if the key is missing or its value is not a number
     */
    private fun parseKeyValueMap(response: String, key: String): Int {
        // Scans entries of the form var key="value"; and returns the first entry whose key
        // matches. For var size="2048";var time="15"; the key "time" gives 15. A value that is not
        // a number, or does not fit in an Int, gives 0 just as a missing key does.
        try {
            // Simple parser for format: var key="value";
            var pos = 0
            while (pos < response.length) {
                // Look for "var "
                pos = response.indexOf("var ", pos)
                if (pos < 0) return 0
                
                // Find '="'
                val eqPos = response.indexOf("=\"", pos)
                if (eqPos < 0 || eqPos <= pos) {
                    pos += 4  // Skip "var "
                    continue
                }
                
                // Find closing '";'
                val endPos = response.indexOf("\";", eqPos)
                if (endPos < 0 || endPos <= eqPos) {
                    pos = eqPos + 2  // Skip '="'
                    continue
                }
                
                // Extract key and value
                val extractedKey = response.substring(pos + 4, eqPos).trim()
                val valueStr = response.substring(eqPos + 2, endPos).trim()
                
                if (extractedKey == key) {
                    return valueStr.toIntOrNull() ?: 0
                }
                
                // Move to next entry (skip '";')
                pos = endPos + 2
            }
        } catch (error: Exception) {
            // Ignore parsing errors
        }
        return 0
    }
    
    /**
     * Read end portion of file from camera (smart: reads from end if large, full file if small)
     * Returns byte array or null if failed
     * 
     * This method checks file size first:
     * - If file < 2MB: reads entire file
     * - If file >= 2MB: reads only last 2MB (optimization)
     * 
     * Note: This approach has a limitation - if file increases significantly after initial check,
     * we may read incomplete data. For now, we accept this trade-off for performance.
     * 
     * @param filename Filename to read
     * @param bytesFromEnd Number of bytes to read from end (default: 2MB)
     */
    fun readEndOfFileFromCamera(
        filename: String,
        bytesFromEnd: Int = 2 * 1024 * 1024
    ): ByteArray? {
        return withCommandTransaction { readEndOfFileFromCameraLocked(filename, bytesFromEnd) }
    }
    
    /**
     * Internal: reads end of file without acquiring guard (caller already holds the lock).
     */
    private fun readEndOfFileFromCameraLocked(
        filename: String,
        bytesFromEnd: Int
    ): ByteArray? {
        val camera = UvcCamera.f()
        if (!camera.c) {
            Log.w(TAG, " [CAMERA] Camera not initialized")
            return null
        }

        try {
            // First, get file size to determine if we should read full file or partial
            val isVideo = filename.lowercase(Locale.ROOT).endsWith(".mp4") || filename.lowercase(Locale.ROOT).endsWith(".mov")
            // The type comes from the extension, ignoring case. Only .mp4 and .mov are sent as
            // VIDEO_TYPE; any other name, including an empty one, is sent as PHOTO_TYPE.
            val fileType = if (isVideo) VIDEO_TYPE else PHOTO_TYPE
            
            var fullPath = filename
            if (!filename.startsWith("/")) {
                // A short name gets the directory for its type: videos under sd//norm/, everything
                // else under sd//photo/. A name starting with "/" is used as given.
                fullPath = if (isVideo) "sd//norm/$filename" else "sd//photo/$filename"
            }
            
            val fileSize = getReadFileInfo(fullPath, fileType)
            // A size of zero or below ends the read here. Otherwise a file smaller than
            // bytesFromEnd is read whole, with fileSize passed as maxBytes so the buffer fits it.
            if (fileSize <= 0) {
                Log.w(TAG, " [CAMERA] Cannot get file size for reading end: $fullPath")
                return null
            }
            
            // If file is smaller than bytesFromEnd, read entire file
            if (fileSize < bytesFromEnd) {
                // Read full file
                return readPartialFileFromCameraLocked(filename, fileSize)
            }
            
            // File is large - optimize by reading last bytesFromEnd
            // Reading always starts at the beginning, so the initial bytes are read and discarded
            // (we skip initial bytes without storing them)
            
            // Prepare filename in receive buffer (up to 64 bytes)
            val recvBuf = ByteArray(64)
            // The open command takes the path in a 64-byte buffer, so a path longer than 64 UTF-8
            // bytes is sent cut off. The reply overwrites the same buffer and must end with
            // "Success".
            val filenameBytes = fullPath.toByteArray(Charsets.UTF_8)
            val copyLen = minOf(filenameBytes.size, recvBuf.size)
            System.arraycopy(filenameBytes, 0, recvBuf, 0, copyLen)
            
            val result = camera.o(0x42, 0x50, fileType, 0, recvBuf.size, recvBuf)
            val response = String(recvBuf, Charsets.UTF_8).trim()
            
            
            if (result > 0 && response.endsWith("Success")) {
                // Read entire file (camera limitation), but keep only last bytesFromEnd bytes
                val skipBytes = fileSize - bytesFromEnd
                val endBuffer = ByteArray(bytesFromEnd) // Buffer for last bytesFromEnd bytes (memory optimization)
                
                val readLengths = listOf(65536, 32768, 16384, 8192, 4096, 2048, 1024)
                val skipBuf = ByteArray(65536) // Reusable buffer for skipping
                
                // Skip initial bytes (don't store them)
                var skipped = 0
                // Reads only move forward from the start of the open file, so the first fileSize -
                // bytesFromEnd bytes are read into skipBuf and dropped. For a 5 MiB file and the 2
                // MiB default, 3 MiB is skipped: 48 reads of 64 KiB when each one succeeds.
                while (skipped < skipBytes) {
                    val remaining = skipBytes - skipped
                    val maxReadLength = minOf(65536, remaining)
                    
                    // The read length goes both as the command parameter and as the buffer length.
                    // Any positive result is counted as the full length having been read.
                    val skipReadResult = camera.o(0xC2, 0x52, maxReadLength, 0, maxReadLength, skipBuf)
                    if (skipReadResult > 0) {
                        skipped += maxReadLength
                        continue
                    }
                    
                    // Fall back to smaller sizes (last resort: 1024)
                    var skipSuccess = false
                    // When a 64 KiB read fails, shorter lengths are tried, each capped at what is
                    // left to skip. Skipping stops only when even the 1 KiB read fails.
                    for (readLength in readLengths) {
                        val tryReadLength = minOf(readLength, remaining)
                        val tryReadResult = camera.o(0xC2, 0x52, tryReadLength, 0, tryReadLength, ByteArray(tryReadLength))
                        if (tryReadResult > 0) {
                            skipped += tryReadLength
                            skipSuccess = true
                            break
                        }
                    }
                    
                    if (!skipSuccess) {
                        Log.w(TAG, " [CAMERA] Cannot skip more, stopping at $skipped bytes")
                        // The reads after this point would not be the file's end
                        closeReadFile(camera)
                        return null
                    }
                }
                
                // Now read the last bytesFromEnd
                var endOffset = 0
                while (endOffset < bytesFromEnd) {
                    val remaining = bytesFromEnd - endOffset
                    var readSuccess = false
                    for (readLength in readLengths) {
                        val currentReadLength = minOf(readLength, remaining)
                        val readBuf = ByteArray(currentReadLength)
                        val readResult = camera.o(0xC2, 0x52, currentReadLength, 0, currentReadLength, readBuf)
                        if (readResult > 0) {
                            System.arraycopy(readBuf, 0, endBuffer, endOffset, currentReadLength)
                            endOffset += currentReadLength
                            readSuccess = true
                            break
                        }
                    }
                    if (!readSuccess) {
                        closeReadFile(camera)
                        // After a failure partway through, only the bytes already filled are
                        // returned. If nothing was read, the result is null.
                        return if (endOffset > 0) endBuffer.sliceArray(0 until endOffset) else null
                    }
                }
                
                closeReadFile(camera)
                
                return endBuffer
            } else {
                Log.w(TAG, " [CAMERA] Failed to open file for reading end: $fullPath")
                return null
            }
        } catch (error: Exception) {
            Log.e(TAG, " [CAMERA] Error reading end of file: $filename", error)
            closeReadFile(camera)
            return null
        }
    }
    
    /**
     * Read entire file from camera 
     * Returns byte array or null if failed
     */
    fun readFileFromCamera(filename: String): ByteArray? {
        return withCommandTransaction { readFileFromCameraLocked(filename) }
    }

    private fun readFileFromCameraLocked(filename: String): ByteArray? {
        val camera = UvcCamera.f()
        if (!camera.c) {
            return null
        }
        
        try {
            // Check file size first
            val isVideo = filename.lowercase(Locale.ROOT).endsWith(".mp4") || filename.lowercase(Locale.ROOT).endsWith(".mov")
            val fileType = if (isVideo) VIDEO_TYPE else PHOTO_TYPE
            
            var fullPath = filename
            if (!filename.startsWith("/")) {
                fullPath = if (isVideo) "sd//norm/$filename" else "sd//photo/$filename"
            }
            
            // If the size query fails, the size is taken after opening instead: 0xC2/0x51 fills
            // four bytes that bytesToInt reads as little-endian. Both branches leave the file open
            // on success, and the reads below rely on that.
            var fileSize = getReadFileInfo(fullPath, fileType)
            if (fileSize <= 0) {
                val openRecvBuf = ByteArray(64)
                val filenameBytes = fullPath.toByteArray(Charsets.UTF_8)
                val copyLen = minOf(filenameBytes.size, openRecvBuf.size)
                System.arraycopy(filenameBytes, 0, openRecvBuf, 0, copyLen)
                val openResult = camera.o(0x42, 0x50, fileType, 0, openRecvBuf.size, openRecvBuf)
                val openResponse = String(openRecvBuf, Charsets.UTF_8).trim()
                if (openResult > 0 && openResponse.endsWith("Success")) {
                    val sizeForReadBuf = ByteArray(4)
                    val getSizeResult = camera.o(0xC2, 0x51, 0, 0, 4, sizeForReadBuf)
                    if (getSizeResult > 0) {
                        fileSize = bytesToInt(sizeForReadBuf)
                    } else {
                        closeReadFile(camera)
                        return null
                    }
                } else {
                    return null
                }
            } else {
                val openRecvBuf = ByteArray(64)
                val filenameBytes = fullPath.toByteArray(Charsets.UTF_8)
                val copyLen = minOf(filenameBytes.size, openRecvBuf.size)
                System.arraycopy(filenameBytes, 0, openRecvBuf, 0, copyLen)
                val openResult = camera.o(0x42, 0x50, fileType, 0, openRecvBuf.size, openRecvBuf)
                val openResponse = String(openRecvBuf, Charsets.UTF_8).trim()
                if (!(openResult > 0 && openResponse.endsWith("Success"))) {
                    return null
                }
            }

            // The buffer is capped at 50 MiB (52,428,800 bytes). A zero or negative size from
            // bytesToInt is refused here too, and the already open file is closed.
            if (fileSize <= 0 || fileSize > 50 * 1024 * 1024) {
                closeReadFile(camera)
                return null
            }

            // Read entire file (only files up to 50MB are buffered)
            // For large files, consider using readEndOfFileFromCamera instead
            val fileBuffer = ByteArray(fileSize)
            // Chunk sizes here fall back as far as 256 bytes, below the 1 KiB floor of the other
            // read loops.
            val readLengths = listOf(65536, 16384, 8192, 4096, 2048, 1024, 512, 256)
            var offset = 0

            
            while (offset < fileSize) {
                val remaining = fileSize - offset
                var readSuccess = false
                for (readLength in readLengths) {
                    val currentReadLength = minOf(readLength, remaining)
                    val readBuf = ByteArray(currentReadLength)
                    val readResult = camera.o(0xC2, 0x52, currentReadLength, 0, currentReadLength, readBuf)
                    if (readResult > 0) {
                        System.arraycopy(readBuf, 0, fileBuffer, offset, currentReadLength)
                        offset += currentReadLength
                        readSuccess = true
                        break
                    }
                }
                if (!readSuccess) {
                    closeReadFile(camera)
                    return null
                }
            }

            closeReadFile(camera)
            return fileBuffer
        } catch (error: Exception) {
            closeReadFile(camera)
            return null
        }
    }
    
    /**
     * Read partial file from camera (for analysis)
     * Returns byte array or null if failed
     */
    fun readPartialFileFromCamera(filename: String, maxBytes: Int = 2 * 1024 * 1024): ByteArray? {
        return withCommandTransaction { readPartialFileFromCameraLocked(filename, maxBytes) }
    }

    private fun readPartialFileFromCameraLocked(filename: String, maxBytes: Int): ByteArray? {
        val camera = UvcCamera.f()
        if (!camera.c) {
            Log.w(TAG, " [CAMERA] Camera not initialized")
            return null
        }
        
        try {
            // First, determine file type and construct full file path
            val isVideo = filename.lowercase(Locale.ROOT).endsWith(".mp4") || filename.lowercase(Locale.ROOT).endsWith(".mov")
            val fileType = if (isVideo) VIDEO_TYPE else PHOTO_TYPE
            
            // Convert short filename to full path if needed
            var fullPath = filename
            if (!filename.startsWith("/")) {
                // Prepend default paths based on file type
                fullPath = if (isVideo) "sd//norm/$filename" else "sd//photo/$filename"
            }
            
            // Prepare filename in receive buffer (up to 64 bytes)
            val recvBuf = ByteArray(64)
            val filenameBytes = fullPath.toByteArray(Charsets.UTF_8)
            val copyLen = minOf(filenameBytes.size, recvBuf.size)
            System.arraycopy(filenameBytes, 0, recvBuf, 0, copyLen)
            
            // Command 0x42 (66), subcommand 0x50 (80): Open file for reading
            // Format: lens=0x42, com=0x50, params=<file_type: 0 or 3>, recvBuf=<filename bytes>
            // File type: 0 for video (0x00), 3 for photo (0x03)
            val result = camera.o(0x42, 0x50, fileType, 0, recvBuf.size, recvBuf)
            val response = String(recvBuf, Charsets.UTF_8).trim()
            
            if (result > 0 && response.endsWith("Success")) {
                // File open succeeded, proceed with reading
                
                // Command 0xC2 (194), subcommand 0x52 (82): Read file data
                // Format: lens=0xC2, com=0x52, params=<read_length>, recvBuf=<read_length bytes>
                // Response: read bytes from file
                
                val fileBuffer = ByteArray(maxBytes)
                var offset = 0
                
                // Read file in chunks - try larger chunks first for speed
                // Use largest chunk size that works for faster reading
                val readLengths = listOf(65536, 32768, 16384, 8192, 4096, 2048, 1024)
                
                // When every read succeeds, the returned array is exactly maxBytes long.
                while (offset < maxBytes) {
                    val remaining = maxBytes - offset
                    
                    // Try to read the largest possible chunk first
                    var readSuccess = false
                    for (readLength in readLengths) {
                        val currentReadLength = minOf(readLength, remaining)
                        val readBuf = ByteArray(currentReadLength)
                        
                        val readResult = camera.o(0xC2, 0x52, currentReadLength, 0, readBuf.size, readBuf)
                        
                        if (readResult > 0) {
                            // Copy data to our buffer
                            System.arraycopy(readBuf, 0, fileBuffer, offset, currentReadLength)
                            offset += currentReadLength
                            readSuccess = true
                            break
                        }
                    }
                    
                    if (!readSuccess) {
                        // Close the file and return what was read so far
                        closeReadFile(camera)
                        // A failure partway through returns the bytes read so far, or null if none
                        // were read.
                        return if (offset > 0) {
                            fileBuffer.sliceArray(0 until offset)
                        } else {
                            null
                        }
                    }
                    
                }
                
                // Close the file
                closeReadFile(camera)
                
                return fileBuffer
            } else {
                Log.w(TAG, " [CAMERA] Failed to open file: $fullPath (result=$result, response=\"$response\")")
                return null
            }
        } catch (error: Exception) {
            Log.e(TAG, " [CAMERA] Error reading partial file: $filename", error)
            // Ensure file is closed on error
            closeReadFile(camera)
            return null
        }
    }

    /**
     * Runs [block] only after successfully acquiring the camera command guard.
     * Returns null if the guard could not be acquired.
     */
    private fun <T> withCommandTransaction(block: () -> T): T? {
        // block runs only when b() returns true, and e() is called in finally, so it runs even
        // when block throws. A null result therefore means b() refused, not that the file is
        // missing.
        val camera = UvcCamera.f()
        if (!camera.b()) {
            return null
        }
        return try {
            block()
        } finally {
            camera.e()
        }
    }

    companion object {
        private const val TAG = "CameraFileManager"
        
        @Volatile
        private var instance: CameraFileManager? = null
        
        fun getInstance(): CameraFileManager {
            return instance ?: synchronized(this) {
                instance ?: CameraFileManager().also { instance = it }
            }
        }
    }
}
