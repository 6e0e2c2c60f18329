package com.soldeno.remote.tablet.services.library

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import com.huiying.cameramjpeg.UvcCamera
import com.soldeno.remote.tablet.core.ServerUrls
import app.camera2.PlaybackCamera
import app.socket.SocketManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Loads the camera's photo/video library, builds thumbnails and sends them to the app.
 * Image thumbnails and video metadata go through the socket manager; video files are
 * uploaded over HTTP multipart.
 * Singleton class with shared state to enforce one service instance.
 */
class LibraryService private constructor(
    private val context: Context
) {
    
    private val ioExecutor = Executors.newSingleThreadExecutor()
    
    companion object {
        private const val TAG = "LibraryService"
        
        // Pagination settings
        private const val IMAGES_PER_PAGE = 24
        private const val VIDEOS_PER_PAGE = 60
        
        // Timeouts
        private const val UPLOAD_TIMEOUT_MS = 30000
        // Passed to CameraFileManager when listing photo and video filenames.
        private const val FILE_LIST_REUSE_MS = 5000L
        // A video modified this recently may still be recording; it is not sent yet.
        private const val RECORDING_IN_PROGRESS_MS = 75000L
        
        // SINGLETON PATTERN: Ensure only ONE instance exists
        @Volatile
        @SuppressLint("StaticFieldLeak")  // Using applicationContext, safe from leaks
        private var INSTANCE: LibraryService? = null
        
        fun getInstance(context: Context): LibraryService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LibraryService(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * File info for library images and videos
     */
    data class LibraryFileInfo(
        val filename: String,
        val fileSize: Long,
        val modifiedTime: Long,
        val fileContent: ByteArray? = null // Optional pre-read content
    )
    
    // SINGLETON STATE - Shared across all interactions/cancellations
    private var isActive = false
    private var socketManager: SocketManager? = null
    
    // Shared state - persists across cancellations (singleton pattern)
    private var allImageFiles = emptyList<LibraryFileInfo>()
    private var allVideoFiles = emptyList<LibraryFileInfo>()
    private var currentImageOffset = 0
    private var currentVideoOffset = 0
    private var currentFilterType: String? = null
    
    // Video download state - singleton
    private val videoDownloadQueue = ConcurrentLinkedQueue<String>()
    // State machine: thread-safe (AtomicBoolean)
    private val isProcessingVideo = AtomicBoolean(false)
    // Cancellation flag: thread-safe (AtomicBoolean) - set from caller thread, read from background
    private val isCancelled = AtomicBoolean(false)
    // The one worker thread of the queue, kept across downloads
    private val videoExecutor = Executors.newSingleThreadExecutor()
    
    private var currentVideoBytes: ByteArray? = null // Temporary buffer for chunking - cleared after each video
    
    // Arbitrates the camera between user operations (photo capture, video download) and the
    // background library pipeline. The camera counts as busy while playback resumed within the
    // last 10 minutes or a video transfer is running.
    val cameraGate = LibraryCameraGate {
        val playback = PlaybackCamera.getInstance(context)
        playback.playbackActive && System.currentTimeMillis() - playback.lastStartTime < 600_000L ||
            isProcessingVideo.get()
    }.apply {
        // Abort hook for a background item; it only resolves the playback instance.
        abortBackgroundItem = {
            PlaybackCamera.getInstance(context)
        }
    }

    // Background-path generation counter. startLibraryService() and stopLibraryService() bump it;
    // each background task snapshots it at submit time, stores it in runningTaskGeneration when it
    // starts running, and the batch senders abort once the two differ.
    private val loadGeneration = AtomicInteger(0)
    @Volatile private var runningTaskGeneration = 0
    
    // User-action executor for priority operations (capture photo).
    // Runs in parallel with the background ioExecutor to prevent blocking.
    private val userOpExecutor = Executors.newSingleThreadExecutor()

    // How long a user op waits for the background pipeline to release the camera.
    private val USER_OP_WAIT_MS = 5_000L

    // Disk cache for encoded thumbnails; a hit skips reading the whole file from the camera
    // and re-encoding it.
    val thumbnailCache = LibraryThumbnailCache(File(context.cacheDir, "library_thumbs"))

    // Local cancellation flag - checked on background thread to stop processing
    private val isLibraryCancelled = AtomicBoolean(false)
    
    // Thumbnail size and JPEG quality
    private val THUMBNAIL_WIDTH = 640
    private val THUMBNAIL_HEIGHT = 480
    private val THUMBNAIL_QUALITY = 85

    private fun calculateScaleFactor(imageWidth: Int, imageHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            val halfHeight = imageHeight / 2
            val halfWidth = imageWidth / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Capture a photo on the camera.
     * Waits up to USER_OP_WAIT_MS for the background pipeline to release the camera,
     * then captures and checks that the photo count grew.
     */
    fun captureLatestPhotoFromCamera() {
        userOpExecutor.execute {
            if (!cameraGate.beginUserOp(USER_OP_WAIT_MS)) {
                Log.w(TAG, " [LIBRARY] Background item did not release camera in time, capturing anyway")
            }
            try {
                captureLatestPhotoFromCameraLocked()
            } finally {
                cameraGate.endUserOp()
            }
        }
    }

    /** Capture work; caller already holds the camera via [captureLatestPhotoFromCamera]. */
    private fun captureLatestPhotoFromCameraLocked() {
        try {
            val camera = UvcCamera.f()
            if (!camera.c) {
                Log.e(TAG, " [LIBRARY]  Camera not initialized, cannot capture")
                return
            }

            // Get file count before capture; -1 means the SD card state could not be read,
            // in which case no capture is attempted.
            val fileManager = CameraFileManager.getInstance()
            val countBefore = try { fileManager.getPhotoFilenames().size } catch (e: Exception) { -1 }
            if (countBefore < 0) {
                Log.e(TAG, " [LIBRARY]  Cannot check SD card state (getFileCount failed), cannot capture")
                return
            }
            
            // Send the capture command (page 66, command 20); the response should contain "Success"
            val captureResponse = ByteArray(64)
            val captureResult = camera.o(66, 20, 0, 0, 64, captureResponse)

            val responseText = String(captureResponse, Charsets.UTF_8).trim()

            if (captureResult <= 0) {
                Log.e(TAG, " [LIBRARY]  Capture command failed: result=$captureResult")
                return
            }

            // Verify capture success: check if response contains "Success"
            val isSuccess = responseText.contains("Success")

            if (!isSuccess) {
                Log.e(TAG, " [LIBRARY]  Capture command failed: response does not contain 'Success'")
                Log.e(TAG, " [LIBRARY] Response was: \"$responseText\"")
                return
            }

            // Brief delay for the camera to write the file, then check that the count grew.
            Thread.sleep(500)

            val countAfter = try { fileManager.getPhotoFilenames().size } catch (e: Exception) { -1 }
            if (countAfter <= countBefore) {
                // Soft warning only: the command itself reported success.
                Log.w(TAG, " [LIBRARY] \uFE0F Photo count unchanged ($countBefore -> $countAfter), may need to reload library")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, " [LIBRARY]  Error capturing photo from camera", e)
        }
    }
    
    /**
     * Create a base64 JPEG thumbnail for an image file
     */
    private fun createThumbnail(file: File): String? {
        return try {
            // First pass: read only the image bounds
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            BitmapFactory.decodeFile(file.absolutePath, options)
            
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            val scaleFactor = calculateScaleFactor(
                originalWidth, originalHeight,
                THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT
            )
            
            // Second pass: decode subsampled, then scale to the exact thumbnail size
            options.inJustDecodeBounds = false
            options.inSampleSize = scaleFactor
            
            val fullBitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                ?: return null
            
            val bitmap = Bitmap.createScaledBitmap(
                fullBitmap,
                THUMBNAIL_WIDTH,
                THUMBNAIL_HEIGHT,
                true  // filter = true for better quality
            )
            if (fullBitmap != bitmap) {
                fullBitmap.recycle()
            }
            
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, outputStream)
            bitmap.recycle() // Recycle immediately after compression
            
            // Encode to base64
            Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
            
        } catch (e: Exception) {
            Log.e(TAG, " [LIBRARY] Error creating thumbnail: ${file.name}", e)
            null
        }
    }
    
    /**
     * Create a base64 JPEG thumbnail from a byte array (in memory, no file I/O)
     */
    private fun createThumbnailFromBytes(
        fileBytes: ByteArray,
        filename: String
    ): String? {
        return try {
            // First pass: read only the image bounds
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size, options)
            
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            val scaleFactor = calculateScaleFactor(
                originalWidth, originalHeight,
                THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT
            )
            
            // Second pass: decode subsampled, then scale to the exact thumbnail size
            options.inJustDecodeBounds = false
            options.inSampleSize = scaleFactor
            
            val fullBitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size, options)
                ?: return null
            
            val bitmap = Bitmap.createScaledBitmap(
                fullBitmap,
                THUMBNAIL_WIDTH,
                THUMBNAIL_HEIGHT,
                true  // filter = true for better quality
            )
            if (fullBitmap != bitmap) {
                fullBitmap.recycle()
            }
            
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, outputStream)
            bitmap.recycle() // Recycle immediately after compression
            
            // Encode to base64
            Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
            
        } catch (e: Exception) {
            Log.e(TAG, " [LIBRARY] Error creating thumbnail: $filename", e)
            null
        }
    }
    
    /**
     * Parse the date from a filename.
     * Returns Pair<fileSize, modifiedTime> in milliseconds; fileSize is always 0.
     */
    private val filenameDateFormat = SimpleDateFormat("", Locale.US)
    
    private fun parseMetadataFromFilename(filename: String): Pair<Long, Long> {
        try {
            val normalized = normalizeFilename(filename).substringBeforeLast('.').uppercase(Locale.ROOT)
            
            // Underscore format first
            if (normalized.contains('_')) {
                val components = normalized.split(*charArrayOf())
                if (components.size >= 5) {
                    try {
                        val datePart = "${components[0]}_${components[1]}_${components[2]}_${components[3]}"
                        val date = synchronized(filenameDateFormat) {
                            filenameDateFormat.parse(datePart)
                        }
                        if (date != null) {
                            return Pair(0L, date.time)
                        }
                    } catch (e: Exception) {
                        // Continue to fallback
                    }
                }
                // With 4 components, try parsing the entire normalized string
                if (components.size == 4) {
                    try {
                        val date = synchronized(filenameDateFormat) {
                            filenameDateFormat.parse(normalized)
                        }
                        if (date != null) {
                            return Pair(0L, date.time)
                        }
                    } catch (e: Exception) {
                        // Continue to fallback
                    }
                }
            }
            
            // Dash format: year, month, day, hour, minute, second
            if (normalized.contains('-')) {
                val components = normalized.split(*charArrayOf())
                if (components.size >= 6) {
                    val year = components[0].toInt()
                    val month = components[1].toInt()
                    val day = components[2].toInt()
                    val hour = components[3].toInt()
                    val minute = components[4].toInt()
                    val second = components[5].toInt()
                    
                    val calendar = Calendar.getInstance()
                    calendar.set(year, month - 1, day, hour, minute, second)
                    calendar.set(Calendar.MILLISECOND, 0)
                    return Pair(0L, calendar.timeInMillis)
                }
            }
        } catch (e: Exception) {
            // Fall through to the fallback below
        }
        
        // Fallback: Use current time
        return Pair(0L, System.currentTimeMillis())
    }
    
    /**
     * Strip any directory part from the filename
     */
    private fun normalizeFilename(filename: String): String {
        return if (filename.contains("/")) {
            filename.substringAfterLast("/")
        } else {
            filename
        }
    }
    
    /**
     * Get image files from camera using CameraFileManager
     * Returns list of LibraryFileInfo
     */
    private fun getImageFilesFromCamera(): List<LibraryFileInfo> {
        val fileManager = CameraFileManager.getInstance()
        
        return try {
            val filenames = fileManager.getPhotoFilenames(FILE_LIST_REUSE_MS)
            if (filenames.isEmpty()) {
                return emptyList()
            }
            filenames.map { filename ->
                val (fileSize, modifiedTime) = parseMetadataFromFilename(filename)
                LibraryFileInfo(
                    filename = filename,
                    fileSize = fileSize, // Always 0
                    modifiedTime = modifiedTime // In milliseconds
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Get video files from camera using CameraFileManager
     * Returns list of LibraryFileInfo
     */
    private fun getVideoFilesFromCamera(): List<LibraryFileInfo> {
        val fileManager = CameraFileManager.getInstance()
        
        return try {
            val filenames = fileManager.getVideoFilenames(FILE_LIST_REUSE_MS)
            if (filenames.isEmpty()) {
                return emptyList()
            }
            filenames.map { filename ->
                val (fileSize, modifiedTime) = parseMetadataFromFilename(filename)
                LibraryFileInfo(
                    filename = filename,
                    fileSize = fileSize, // Always 0
                    modifiedTime = modifiedTime // In milliseconds
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Check if filename is an image file
     */
    private fun isImageFile(filename: String): Boolean {
        val ext = filename.substringAfterLast('.').lowercase(Locale.ROOT)
        return ext in listOf("jpg", "jpeg", "png", "bmp")
    }
    
    /**
     * Load library and send the first page.
     * Runs on the single-threaded ioExecutor. The loadGeneration snapshot is taken at submit time;
     * if it changed by the time the task runs, the task bails (see loadGeneration).
     */
    fun handleLibraryOpen(filterType: String? = null) {
        currentFilterType = filterType
        val generation = loadGeneration.get()
        ioExecutor.execute {
            runningTaskGeneration = generation
            try {
                if (isBatchCancelled()) return@execute

                currentImageOffset = 0
                currentVideoOffset = 0

                val filter = filterType?.lowercase(Locale.getDefault())
                allImageFiles = if (filter == "video") emptyList() else getImageFilesFromCamera()
                allVideoFiles = if (filter == "photo") emptyList() else getVideoFilesFromCamera()

                // Sort descending by modifiedTime (newest first)
                allImageFiles = allImageFiles.sortedByDescending { it.modifiedTime }
                allVideoFiles = allVideoFiles.sortedByDescending { it.modifiedTime }

                val imageCount = allImageFiles.size
                val videoCount = allVideoFiles.size

                // Filtered-view emptiness: photo-only is empty when there are no photos,
                // video-only when there are no videos.
                val isEmpty = when (filter) {
                    "video" -> videoCount == 0
                    "photo" -> imageCount == 0
                    else -> imageCount == 0 && videoCount == 0
                }

                // Empty card index: let the socket manager schedule a recovery; otherwise reset its attempts.
                val sm = socketManager
                if (sm != null) {
                    if (isEmpty) {
                        sm.scheduleLibraryRecovery(filterType, "empty_tf_index_after_load")
                    } else {
                        sm.libraryRecoveryAttempts = 0
                    }
                }

                if (isEmpty) return@execute

                if (filterType == "video") {
                    sendVideoBatch(0, VIDEOS_PER_PAGE)
                    currentVideoOffset = minOf(VIDEOS_PER_PAGE, allVideoFiles.size)
                } else if (filterType == "photo") {
                    sendImageBatch(0, IMAGES_PER_PAGE)
                    currentImageOffset = minOf(IMAGES_PER_PAGE, allImageFiles.size)
                } else {
                    sendImageBatch(0, IMAGES_PER_PAGE)
                    sendVideoBatch(0, VIDEOS_PER_PAGE)
                    currentImageOffset = minOf(IMAGES_PER_PAGE, allImageFiles.size)
                    currentVideoOffset = minOf(VIDEOS_PER_PAGE, allVideoFiles.size)
                }

            } catch (e: Exception) {
                Log.e(TAG, " [LIBRARY] Error in handleLibraryOpen", e)
            }
        }
    }
    
    /**
     * Start (or re-open) the library.
     * @param filterType null=all, "photo"=images only, "video"=videos only
     */
    fun startLibraryService(filterType: String? = null) {
        currentFilterType = filterType // Store filter type for library_reload
        // A fresh library clears any stop-cancel and starts a new generation.
        isLibraryCancelled.set(false)
        loadGeneration.incrementAndGet()
        // Stop playback that is still active before loading the library.
        try {
            val playbackCamera = PlaybackCamera.getInstance(context)
            if (playbackCamera.playbackActive) {
                playbackCamera.forceStop()
            }
        } catch (e: Exception) {
            Log.w(TAG, " [LIBRARY] Error stopping stale playback on library_open", e)
        }
        cameraGate.notifyStateChanged()
        if (!isActive) {
            isActive = true
            socketManager = SocketManager.getInstance(context)
        }
        handleLibraryOpen(filterType)
    }
    
    /**
     * Handle video download from app - queue for sequential processing.
     */
    fun sendVideoFileToApp(filename: String) {
        isCancelled.set(false)

        // Queue the newly requested video
        videoDownloadQueue.offer(filename)

        // Start processing if not already running
        processVideoQueue()
    }

    /**
     * True while the video download queue is being processed.
     */
    fun isVideoTransferInProgress(): Boolean = isProcessingVideo.get()
    
    /**
     * Process video download queue sequentially on a worker thread; only one worker runs at a time.
     */
    private fun processVideoQueue() {
        if (!isProcessingVideo.compareAndSet(false, true)) {
            // Already running - the active worker picks up the queued request
            return
        }
        isCancelled.set(false)

        videoExecutor.execute {
            try {
                while (true) {
                    if (videoDownloadQueue.isEmpty() || isCancelled.get()) break

                    val nextFilename = videoDownloadQueue.poll() ?: break

                    try {
                        // Clear any stale byte array from a previous download before allocating the new one
                        currentVideoBytes = null
                        System.gc()

                        // Hold the camera while the download runs.
                        if (!cameraGate.beginUserOp(USER_OP_WAIT_MS)) {
                            Log.w(TAG, " [LIBRARY] Background item did not release camera in time, downloading anyway")
                        }
                        try {
                            sendVideoFileToAppInternal(nextFilename)
                        } finally {
                            cameraGate.endUserOp()
                        }

                    } catch (e: Exception) {
                        Log.e(TAG, " [LIBRARY]  Error processing video: $nextFilename", e)
                    } finally {
                        currentVideoBytes = null
                        System.gc()
                        // Delay between videos to let the camera settle
                        Thread.sleep(500)
                    }
                }
            } finally {
                isProcessingVideo.set(false)
                cameraGate.notifyStateChanged()
                // A request queued while this worker was ending found it still running
                if (videoDownloadQueue.isNotEmpty() && !isCancelled.get()) processVideoQueue()
                isCancelled.set(false)
            }
        }
    }
    
    /**
     * Read a video file from the camera and upload it in chunks via HTTP multipart
     */
    private fun sendVideoFileToAppInternal(filename: String) {
        val startTime = System.currentTimeMillis()
        try {
            val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
            val deviceId = prefs.getString("deviceId", null) ?: ""
            val tabletId = prefs.getString("tabletId", null) ?: ""
            
            if (deviceId.isEmpty() || tabletId.isEmpty()) {
                Log.w(TAG, " [LIBRARY] DeviceId or TabletId is empty, cannot send video: $filename (deviceId=$deviceId, tabletId=$tabletId)")
                return
            }
            
            val fileManager = CameraFileManager.getInstance()
            val videoBytes = fileManager.readFileFromCamera(filename)
            
            if (videoBytes == null || videoBytes.isEmpty()) {
                Log.w(TAG, " [LIBRARY] Video file is null or empty: $filename (size=${videoBytes?.size ?: 0})")
                return
            }

            // Hold in memory only for the duration of this upload
            currentVideoBytes = videoBytes

            // Split into chunks directly from the loaded bytes
            val CHUNK_SIZE = 3_670_016
            val totalChunks = (videoBytes.size + CHUNK_SIZE - 1) / CHUNK_SIZE
            
            val socketMgr = socketManager
            if (socketMgr == null) {
                Log.e(TAG, " [LIBRARY] SocketManager is null, cannot send video chunks")
                return
            }
            
            var uploadedChunks = 0
            var failedChunks = 0
            
            for (chunkIndex in 0 until totalChunks) {
                if (isCancelled.get()) {
                    break
                }
                
                val startOffset = chunkIndex * CHUNK_SIZE
                val endOffset = minOf(startOffset + CHUNK_SIZE, videoBytes.size)
                
                if (startOffset >= videoBytes.size) {
                    Log.w(TAG, " [LIBRARY] Chunk $chunkIndex/$totalChunks: start ($startOffset) >= file size (${videoBytes.size}), skipping")
                    break
                }
                
                val chunk = videoBytes.sliceArray(startOffset until endOffset)
                val isLast = chunkIndex == totalChunks - 1 || endOffset >= videoBytes.size
                
                try {
                    val success = uploadVideoChunk(
                        deviceId, tabletId, filename, chunk, chunkIndex, totalChunks, isLast
                    )
                    if (success) {
                        uploadedChunks++
                    } else {
                        failedChunks++
                        Log.e(TAG, " [LIBRARY]  Failed to upload chunk $chunkIndex/$totalChunks")
                    }
                } catch (e: Exception) {
                    failedChunks++
                    Log.e(TAG, " [LIBRARY]  Error uploading chunk $chunkIndex/$totalChunks", e)
                }
            }
            
            val totalDuration = System.currentTimeMillis() - startTime
            if (uploadedChunks != totalChunks) {
                Log.w(TAG, " [LIBRARY] \uFE0F Video sent with issues: $filename (sent=$uploadedChunks/$totalChunks chunks, failed=$failedChunks, duration=$totalDuration")
            }
            
        } catch (e: Exception) {
            val totalDuration = System.currentTimeMillis() - startTime
            Log.e(TAG, " [LIBRARY] Error sending video file: $filename (duration=$totalDuration", e)
            e.printStackTrace()
        } finally {
            // Always clear the video buffer to free memory after processing (success or error)
            currentVideoBytes = null
            System.gc()
        }
    }
    
    /**
     * Upload one video chunk via HTTP multipart
     */
    internal fun uploadVideoChunk(
        deviceId: String,
        tabletId: String,
        filename: String,
        chunk: ByteArray,
        chunkIndex: Int,
        totalChunks: Int,
        isLastChunk: Boolean
    ): Boolean {
        /** Write one multipart form field (string) */
        fun writeField(
            outputStream: OutputStream,
            boundary: String,
            name: String,
            value: String
        ) {
            outputStream.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            outputStream.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
            outputStream.write("$value\r\n".toByteArray(Charsets.UTF_8))
        }

        var connection: HttpURLConnection? = null
        try {
            val uploadUrl = ServerUrls.baseUrl + "/api/media/video/upload"
            val url = URL(uploadUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
                connectTimeout = UPLOAD_TIMEOUT_MS
                readTimeout = UPLOAD_TIMEOUT_MS
            }
            
            val outputStream = connection.outputStream
            writeField(outputStream, "", "deviceId", deviceId)
            writeField(outputStream, "", "tabletId", tabletId)
            writeField(outputStream, "", "filename", filename)
            writeField(outputStream, "", "chunkIndex", chunkIndex.toString())
            writeField(outputStream, "", "totalChunks", totalChunks.toString())
            writeField(outputStream, "", "isLastChunk", isLastChunk.toString())
            
            // Write chunk file field
            outputStream.write("".toByteArray(Charsets.UTF_8))
            outputStream.write("Content-Disposition: form-data; name=\"chunk\"; filename=\"chunk_$chunkIndex\"\r\n".toByteArray(Charsets.UTF_8))
            outputStream.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray(Charsets.UTF_8))
            outputStream.write(chunk)
            outputStream.write("\r\n".toByteArray(Charsets.UTF_8))
            
            // Write final boundary
            outputStream.write("".toByteArray(Charsets.UTF_8))
            outputStream.flush()
            outputStream.close()
            
            val responseCode = connection.responseCode
            
            if (responseCode == 200 || responseCode == 201) {
                return true
            } else {
                Log.e(TAG, " [LIBRARY] Upload failed with response code: $responseCode")
                return false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, " [LIBRARY] Error uploading chunk via HTTP API", e)
            return false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Handle library reload (pagination) - send next batch
     */
    fun handleLibraryReload(filterType: String? = null) {
        // If filterType is null, use currentFilterType from initial open
        val effectiveFilterType = filterType ?: currentFilterType
        val generation = loadGeneration.get()
        ioExecutor.execute {
            runningTaskGeneration = generation
            try {
                if (isBatchCancelled()) return@execute
                if (effectiveFilterType == "video") {
                    // Video-only: send videos with pagination
                    if (currentVideoOffset < allVideoFiles.size) {
                        sendVideoBatch(currentVideoOffset, VIDEOS_PER_PAGE)
                        currentVideoOffset += VIDEOS_PER_PAGE
                        if (currentVideoOffset >= allVideoFiles.size) {
                            sendLibraryComplete()
                        }
                    } else {
                        sendLibraryComplete()
                    }
                } else if (effectiveFilterType == "photo") {
                    // Image-only: send images with pagination
                    if (currentImageOffset < allImageFiles.size) {
                        sendImageBatch(currentImageOffset, IMAGES_PER_PAGE)
                        currentImageOffset += IMAGES_PER_PAGE
                        // If this batch is the last one for images, send complete
                        if (currentImageOffset >= allImageFiles.size) {
                            sendLibraryComplete()
                        }
                    } else {
                        sendLibraryComplete()
                    }
                } else {
                    // Both or null: send both images and videos (default behavior)
                    val hasMoreImages = currentImageOffset < allImageFiles.size
                    val hasMoreVideos = currentVideoOffset < allVideoFiles.size
                    
                    if (!hasMoreImages && !hasMoreVideos) {
                        sendLibraryComplete()
                        return@execute
                    }
                    
                    // Send images if there are more to send
                    if (hasMoreImages) {
                        sendImageBatch(currentImageOffset, IMAGES_PER_PAGE)
                        currentImageOffset += IMAGES_PER_PAGE
                    }
                    
                    // Send videos if there are more to send
                    if (hasMoreVideos) {
                        sendVideoBatch(currentVideoOffset, VIDEOS_PER_PAGE)
                        currentVideoOffset += VIDEOS_PER_PAGE
                    }
                    
                    // Check if this batch is the last one (both lists fully sent)
                    if (currentImageOffset >= allImageFiles.size && 
                        currentVideoOffset >= allVideoFiles.size) {
                        sendLibraryComplete()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, " [LIBRARY] Error in handleLibraryReload", e)
            }
        }
    }
    
    /** True when the library was stopped or a newer generation superseded the running task. */
    private fun isBatchCancelled(): Boolean = isLibraryCancelled.get() || runningTaskGeneration != loadGeneration.get()

    /**
     * Send batch of images — one file at a time.
     *
     * Each image takes the camera as a background item and releases it after the thumbnail
     * is sent, so user ops can interleave between images.
     */
    private fun sendImageBatch(startOffset: Int, limit: Int) {
        val endIndex = minOf(startOffset + limit, allImageFiles.size)
        if (startOffset >= allImageFiles.size) return
        val batch = allImageFiles.subList(startOffset, endIndex)
        for (imageInfo in batch) {
            // Abort the batch if the item can't be started (library cancelled or superseded)
            if (!cameraGate.beginBackgroundItem({ isBatchCancelled() })) return
            try {
                sendImageFile(imageInfo, isNew = false)
            } catch (e: Exception) {
                Log.e(TAG, " [LIBRARY] Error sending image: ${imageInfo.filename}", e)
                // Continue with next image even if one fails
            } finally {
                cameraGate.endBackgroundItem()
            }
        }
    }
    
    /**
     * Send a single image thumbnail to the app.
     * Uses the thumbnail cache when possible; otherwise reads the file once, builds the
     * thumbnail, caches it and sends it.
     */
    private fun sendImageFile(imageInfo: LibraryFileInfo, isNew: Boolean) {
        val startTime = System.currentTimeMillis()
        try {
            val filename = imageInfo.filename
            val fileSize = imageInfo.fileSize
            val modifiedTime = imageInfo.modifiedTime

            // Serve a previously generated thumbnail from the disk cache
            val cacheKey = LibraryThumbnailCache.photoKey(filename)
            val hit = thumbnailCache.get(cacheKey)
            if (hit != null) {
                emitLibraryImage(filename, hit.thumbnailBase64, hit.fileSize, modifiedTime)
                return
            }

            // Use pre-fetched content if available, otherwise read the file from the camera
            val fileContent = imageInfo.fileContent ?: run {
                val fileManager = CameraFileManager.getInstance()
                fileManager.readFileFromCamera(filename)
            }
            
            if (fileContent == null) {
                Log.w(TAG, " [LIBRARY] Cannot read file content: $filename")
                return
            }
            
            // Use actual file content size
            val actualFileSize = if (fileContent.isNotEmpty()) {
                fileContent.size.toLong()
            } else {
                Log.w(TAG, " [LIBRARY] File content is empty: $filename")
                fileSize // Fallback to the listed size
            }
            
            val thumbnailBase64 = createThumbnailFromBytes(fileContent, filename)
            
            if (thumbnailBase64 == null) {
                Log.w(TAG, " [LIBRARY] Cannot create thumbnail: $filename")
                return
            }
            
            // Cache the encoded thumbnail for later requests
            thumbnailCache.put(cacheKey, LibraryThumbnailCache.Entry(thumbnailBase64, actualFileSize, 0L))

            val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
            val deviceId = prefs.getString("deviceId", null) ?: ""
            val tabletId = prefs.getString("tabletId", null) ?: ""
            
            if (deviceId.isEmpty() || tabletId.isEmpty()) {
                Log.w(TAG, " [LIBRARY] Missing deviceId or tabletId, cannot send: $filename")
                return
            }
            
            val socketMgr = socketManager
            if (socketMgr == null) {
                Log.w(TAG, " [LIBRARY] SocketManager is null, cannot send: $filename")
                return
            }
            
            socketMgr.sendLibraryImage(
                deviceId,
                actualFileSize,
                modifiedTime,
                tabletId,
                filename,
                thumbnailBase64
            )
            
        } catch (e: Exception) {
            val totalDuration = System.currentTimeMillis() - startTime
            Log.e(TAG, " [LIBRARY] Error sending image: ${imageInfo.filename} ($totalDuration", e)
        }
    }
    
    /**
     * Send an already generated thumbnail through the socket manager (cache-hit path).
     */
    private fun emitLibraryImage(filename: String, thumbnailBase64: String, fileSize: Long, modifiedTime: Long) {
        val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", null) ?: ""
        val tabletId = prefs.getString("tabletId", null) ?: ""
        val socketMgr = socketManager
        if (deviceId.isEmpty() || tabletId.isEmpty() || socketMgr == null) {
            Log.w(TAG, " [LIBRARY] Missing deviceId/tabletId/socket, cannot send: $filename")
            return
        }
        socketMgr.sendLibraryImage(
            deviceId,
            fileSize,
            modifiedTime,
            tabletId,
            filename,
            thumbnailBase64
        )
    }

    /**
     * Send library_complete event to signal that library loading is complete
     */
    private fun sendLibraryComplete() {
        // Skip if the library was stopped or a newer pipeline superseded this one.
        if (isBatchCancelled()) return

        val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", null) ?: ""
        val tabletId = prefs.getString("tabletId", null) ?: ""
        
        if (deviceId.isEmpty() || tabletId.isEmpty()) {
            Log.w(TAG, " [LIBRARY] Missing deviceId or tabletId, cannot send library_complete")
            return
        }
        
        val socketMgr = socketManager
        if (socketMgr == null) {
            Log.w(TAG, " [LIBRARY] SocketManager is null, cannot send library_complete")
            return
        }
        
        socketMgr.sendLibraryComplete(deviceId, tabletId)
    }
    
    /**
     * Send a page of video metadata — no thumbnail generation.
     */
    private fun sendVideoBatch(startOffset: Int, limit: Int) {
        val endIndex = minOf(startOffset + limit, allVideoFiles.size)
        if (startOffset >= allVideoFiles.size) return

        for (idx in startOffset until endIndex) {
            // Abort the whole batch if the library was stopped or superseded
            if (isBatchCancelled()) return
            try {
                sendVideoFile(allVideoFiles[idx], estimateVideoDurationMs(allVideoFiles, idx))
            } catch (e: Exception) {
                Log.e(TAG, " [LIBRARY] Error sending video: ${allVideoFiles[idx].filename}", e)
                // Continue with next video even if one fails
            }
        }
    }

    /**
     * Estimates a video's duration from its neighbour-file timestamps: the gap to the previous
     * (newer) file first, then to the next (older) file. Gaps outside 1s..600s are rejected.
     */
    private fun estimateVideoDurationMs(files: List<LibraryFileInfo>, index: Int): Long {
        fun ok(durationMs: Long): Boolean = durationMs in 1_000L..600_000L

        val currentTime = files[index].modifiedTime
        val previousDuration = if (index > 0) {
            files[index - 1].modifiedTime - currentTime
        } else -1L
        val nextDuration = if (index + 1 < files.size) {
            currentTime - files[index + 1].modifiedTime
        } else -1L

        return when {
            ok(previousDuration) -> previousDuration
            ok(nextDuration) -> nextDuration
            else -> 0L
        }
    }

    /**
     * Extracts a video's duration from the file's metadata. Returns 0 when the file can't
     * be read or reports no positive duration.
     */
    private fun extractDurationFromVideoFile(filename: String): Long {
        var retriever: MediaMetadataRetriever? = null
        return try {
            val videoBytes = CameraFileManager.getInstance().readFileFromCamera(filename)
            if (videoBytes == null || videoBytes.isEmpty()) {
                Log.w(TAG, " [LIBRARY] Cannot read video file for duration extraction: $filename")
                return 0L
            }

            // Write to a temp file because MediaMetadataRetriever needs a file path, not bytes.
            val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}")
            tempFile.writeBytes(videoBytes)

            try {
                retriever = MediaMetadataRetriever()
                retriever.setDataSource(tempFile.absolutePath)
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val durationMs = durationStr?.toLongOrNull() ?: 0L
                if (durationMs > 0L) durationMs else 0L
            } finally {
                retriever?.release()
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, " [LIBRARY] Error extracting duration from video file: $filename", e)
            0L
        } finally {
            retriever?.release()
        }
    }
    
    /**
     * Send a single video's metadata (duration + modifiedTime, no thumbnail) via socket.
     */
    private fun sendVideoFile(videoInfo: LibraryFileInfo, estimatedDurationMs: Long) {
        val filename = normalizeFilename(videoInfo.filename)
        val fileModifiedTime = videoInfo.modifiedTime
        // Skip a video modified so recently that it may still be recording
        if (fileModifiedTime > 0) {
            val ageMs = System.currentTimeMillis() - fileModifiedTime
            if (ageMs in 0 until RECORDING_IN_PROGRESS_MS) {
                return
            }
        }

        // Prefer a duration stored in the thumbnail cache over the estimate
        val cacheKey = LibraryThumbnailCache.videoKey(filename, videoInfo.fileSize, true)
        val storedDuration = if (cacheKey != null) thumbnailCache.get(cacheKey)?.durationMs ?: 0L else 0L
        val duration = if (storedDuration > 0) storedDuration else estimatedDurationMs

        val prefs = context.getSharedPreferences("soldeno_prefs", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", null) ?: ""
        val tabletId = prefs.getString("tabletId", null) ?: ""
        val socketMgr = socketManager

        if (deviceId.isEmpty() || tabletId.isEmpty() || socketMgr == null) {
            Log.w(TAG, " [LIBRARY] Missing deviceId/tabletId/socket, cannot send video: $filename")
            return
        }
        socketMgr.sendLibraryVideo(deviceId, tabletId, filename, videoInfo.fileSize, duration, fileModifiedTime)
    }

    /**
     * Stop library service and cleanup
     */
    fun stopLibraryService() {
        if (isActive) {
            isLibraryCancelled.set(true)
            // Make any pipeline still in flight drop its work as soon as it checks.
            loadGeneration.incrementAndGet()
            cameraGate.notifyStateChanged()
            isActive = false
            currentImageOffset = 0
            currentVideoOffset = 0
            allImageFiles = emptyList()
            allVideoFiles = emptyList()
            currentFilterType = null // Clear filter type on stop

            // Drop the video download queue and cancel any in-flight video loop.
            cancelVideoDownload()
            try {
                PlaybackCamera.getInstance(context).forceStop()
            } catch (e: Exception) {
                Log.w(TAG, " [LIBRARY] Error force stopping playback pipeline on stop", e)
            }
        }
    }
    
    /**
     * Cancel any video downloads in progress or queued
     */
    fun cancelVideoDownload() {
        // Set cancellation flag first for immediate stop
        isCancelled.set(true)
        
        // Clear download queue to prevent new jobs from starting
        videoDownloadQueue.clear()

        // Clear the current download data buffer
        currentVideoBytes = null

        System.gc()
    }
}
