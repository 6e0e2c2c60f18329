/*
 * Publishes a camera's H.264 stream as a LiveKit video track. Encoded frames arrive through a
 * callback registered with TalreRoController and are posted to a decoder HandlerThread. There a
 * MediaCodec decodes them onto an ImageReader surface, and the images are repacked into I420 and
 * handed to a CustomVideoCapturer, which limits them to 20 fps and passes VideoFrames to WebRTC.
 * startPublishing, stopPublishingAndAwait and cleanupOrphanedPublishResources take turns through
 * publishMutex; a room may be connected ahead of time by prepareRoom and is parked in
 * LiveKitRoomCache on release when its device id and name are known. A watchdog coroutine tracks
 * the time of the last H.264 frame and triggers a debounced, capped camera stop-and-reopen when
 * frames stall.
 */
package com.soldeno.remote.tablet.services.webrtc

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

import app.camera2.CameraSettingsService
import app.camera2.PlaybackCamera
import app.talrero.TalreRoController

import com.huiying.cameramjpeg.UvcCamera
import com.serenegiant.usb.IFrameCallback

import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.util.LoggingLevel

import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import livekit.org.webrtc.CapturerObserver
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoFrame

/**
 * Process-wide singleton built through getInstance. Its mutable state is touched from the publish
 * coroutine, the decoder thread, the camera frame callback and the watchdog, with Volatile and
 * atomic fields used for flags and timestamps read across those threads.
 */
class WebRTCCameraService private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "WebRTCCameraService"
        /** Minimum interval between two stream recovery requests. */
        private const val RECOVERY_DEBOUNCE_MS = 2000L
        /**
         * The watchdog requests recovery when the newest H.264 frame is older than this. For
         * example, with the last frame at 10 000 ms, a check at 12 000 sees 2000 ms and does
         * nothing, while a check at 13 500 sees 3500 ms and requests recovery.
         */
        private const val FRAME_STALL_MS = 2500L
        /**
         * Cap on recoveries scheduled with no frame arriving in between; processH264Frame resets
         * the count on the next frame.
         */
        private const val MAX_STREAM_RECOVERY = 4
        /**
         * Pause between unpublishing and stopping the track, used only when the room will be
         * disconnected rather than parked.
         */
        private const val PEER_CONNECTION_DRAIN_MS = 400L
        /**
         * A prepared room older than this is discarded, both by the expiry coroutine in
         * prepareRoom and by takePreparedRoom.
         */
        private const val PREPARED_ROOM_MAX_AGE_MS = 20000L
        /**
         * How long startPublishing waits for a pending prepare before connecting on its own.
         */
        private const val PREPARE_WAIT_MS = 8000L

        @Volatile
        private var INSTANCE: WebRTCCameraService? = null
        
        fun getInstance(context: Context): WebRTCCameraService {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized keeps two racing callers from building two
            // instances. Only the application context is kept, so a passed-in Activity is not held
            // by the singleton.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebRTCCameraService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * SupervisorJob keeps a failing child (publish, recovery, watchdog, prepare) from cancelling
     * its siblings; the IO dispatcher runs them off the main thread, including the Thread.sleep in
     * attachCameraFrameCallback.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var publishJob: Job? = null
    private var recoveryJob: Job? = null
    private var frameWatchdogJob: Job? = null
    
    private var room: Room? = null
    private var roomDeviceId: String? = null
    private var roomName: String? = null
    @Volatile
    private var prepareJob: Deferred<ConnectedRoom?>? = null
    /**
     * Serializes session setup and teardown in startPublishing, stopPublishingAndAwait and
     * cleanupOrphanedPublishResources.
     */
    private val publishMutex = Mutex()
    private var videoTrack: LocalVideoTrack? = null
    private var customCapturer: CustomVideoCapturer? = null
    private var mediaCodec: MediaCodec? = null
    private var imageReader: ImageReader? = null
    private var decoderThread: HandlerThread? = null
    private var decoderHandler: Handler? = null
    
    
    /**
     * Used for the decoder format, the ImageReader, and both source and target size of the
     * capturer, so decoded images of this size take the direct-copy branch of onFrameCaptured
     * rather than scaleI420Buffer.
     */
    private val VIDEO_WIDTH = 1280
    private val VIDEO_HEIGHT = 720
    
    @Volatile
    private var isPublishing = false
    /**
     * Raised before the publish coroutine launches, so isPublishingOrStarting is true at once;
     * lowered in that coroutine's finally when it is still the current start.
     */
    @Volatile
    private var isStarting = false
    /**
     * True only while stopPublishingAndAwait runs; while set, frame processing, recovery
     * scheduling and orphan cleanup all stand down.
     */
    @Volatile
    private var isStopping = false
    /**
     * Frames handed to the capturer by the ImageReader listener; reset for each new track and on
     * release.
     */
    private val frameCount = AtomicInteger(0)
    @Volatile
    private var lastRecoveryAtMs = 0L
    @Volatile
    private var publishStartedAtMs = 0L
    @Volatile
    private var recoveryAttempts = 0
    /**
     * Wall-clock time of the last H.264 frame received, written on the camera callback thread and
     * read by the watchdog; 0 means no frame since publishing started or since the last recovery.
     */
    private val lastH264FrameAtMs = AtomicLong(0L)
    /**
     * The callback currently registered with TalreRoController, kept so detachFrameSource removes
     * exactly this one.
     */
    private var frameCallback: IFrameCallback? = null
    
    /**
     * connectedAtMs defaults to construction time, so a room taken from LiveKitRoomCache is aged
     * from when connectRoom wrapped it, not from its original connect.
     */
    class ConnectedRoom(
        val deviceId: String,
        val room: Room,
        val roomName: String,
        val prepared: Boolean,
        val connectedAtMs: Long = System.currentTimeMillis()
    )

    /**
     * Only raises LiveKit's log level; a failure is logged and otherwise ignored.
     */
    fun initialize() {
        try {
            LiveKit.loggingLevel = LoggingLevel.DEBUG
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Error initializing LiveKit", e)
        }
    }

    fun isPublishingOrStarting(): Boolean = isPublishing || isStarting

    /**
     * Returns 0 when there is no room or reading the participant map throws.
     */
    fun remoteViewerCount(): Int =
        try {
            room?.remoteParticipants?.size ?: 0
        } catch (_: Exception) {
            0
        }

    /**
     * Checked at each hop of the frame path (camera callback, processH264Frame, the decoder post,
     * decodeH264Frame, the image listener), so work queued before a stop is dropped once
     * isStopping is set or both flags are down.
     */
    private fun isFramePipelineActive(): Boolean = (isPublishing || isStarting) && !isStopping

    /**
     * Ready only when the track is published and the decode path is wired; an invalidated codec
     * makes this false until recovery installs a new one.
     */
    private fun isStreamReadyForViewing(): Boolean =
        isPublishing && videoTrack != null && frameCallback != null && mediaCodec != null

    /**
     * Blocks the calling thread until the mutex is free, so a call made during startPublishing
     * waits for that whole start to finish.
     */
    fun cleanupOrphanedPublishResources() {
        try {
            runBlocking {
                publishMutex.withLock {
                    cleanupOrphanedPublishResourcesLocked()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error cleaning orphaned publish resources", e)
        }
    }

    /**
     * Releases decoder, frame source, recovery and watchdog state left over from an ended session.
     * It returns at once while any session piece is still held or a stop is in progress, so it
     * never tears down a live stream.
     */
    private suspend fun cleanupOrphanedPublishResourcesLocked() {
        if (hasActivePublishSession() || isStopping) return
        detachFrameSource()
        releaseMediaCodec()
        recoveryJob?.cancel()
        recoveryJob = null
        stopFrameWatchdog()
        lastH264FrameAtMs.set(0L)
        recoveryAttempts = 0
        publishStartedAtMs = 0L
        isStarting = false
        isPublishing = false
    }

    /**
     * A session counts as active if either flag is up or the room, capturer or track is still
     * held.
     */
    private fun hasActivePublishSession(): Boolean =
        isPublishing || isStarting || room != null || customCapturer != null || videoTrack != null

    /**
     * Example: attempts 0, last recovery 5000 ms ago, no job running, so the call records now,
     * raises attempts to 1 and launches recovery. A call 1500 ms later returns on the debounce;
     * after four recoveries with no frame between them, calls return until a frame resets the
     * count.
     */
    private fun scheduleStreamRecovery(reason: String) {
        if (isStopping) return
        val now = System.currentTimeMillis()
        if (now - lastRecoveryAtMs < RECOVERY_DEBOUNCE_MS) return
        // One recovery at a time, at most MAX_STREAM_RECOVERY in a row without a frame between.
        if (recoveryJob?.isActive == true || recoveryAttempts >= MAX_STREAM_RECOVERY) return
        lastRecoveryAtMs = now
        recoveryAttempts++
        Log.w(
            TAG,
            " [WebRTC] Requesting camera stop+reopen ($reason, attempt $recoveryAttempts)",
        )
        recoveryJob = scope.launch { performStreamRecovery(reason) }
    }

    /**
     * Starts connecting in the background so a later startPublishing can skip the token fetch and
     * connect. Skipped when a session is starting or live or a prepare is already pending. Connect
     * errors other than cancellation make the job yield null.
     */
    fun prepareRoom(deviceId: String) {
        if (isPublishingOrStarting() || prepareJob != null) return
        val job = scope.async {
            try {
                connectRoom(deviceId, prepared = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, " [WebRTC] Prepare room failed", e)
                null
            }
        }
        prepareJob = job
        // Expiry: if the job is still unclaimed after PREPARED_ROOM_MAX_AGE_MS, it is dropped and
        // any room it produced is disconnected.
        scope.launch {
            delay(PREPARED_ROOM_MAX_AGE_MS)
            // takePreparedRoom may have claimed the job, possibly followed by a new prepareRoom;
            // in either case prepareJob no longer matches and this coroutine does nothing.
            if (prepareJob === job) {
                prepareJob = null
                job.cancel()
                // Cancelling does not undo a connect that already finished. Awaiting returns that
                // room so it can be disconnected, while a cancelled or failed job throws and
                // awaitConnectedRoom turns it into null.
                val stale = awaitConnectedRoom(job)
                stale?.let { disconnectQuietly(it.room, "prepared room unused") }
            }
        }
    }

    /**
     * Claims the pending prepare and waits up to PREPARE_WAIT_MS for it. Clearing prepareJob first
     * keeps the expiry coroutine from disconnecting a room that is now in use. Returns null, so
     * the caller connects by itself, when nothing is pending, the wait times out, the prepare
     * yielded null, the room is for another device, it is too old, or it ended up disconnected.
     */
    private suspend fun takePreparedRoom(deviceId: String): ConnectedRoom? {
        val job = prepareJob ?: return null
        prepareJob = null
        // withTimeoutOrNull gives null both on timeout and when the job's own result is null;
        // either way the job is cancelled and null returned.
        val prepared = withTimeoutOrNull(PREPARE_WAIT_MS) { job.await() } ?: run {
            job.cancel()
            return null
        }
        // A room still CONNECTING gets up to 2000 ms, polled every 20 ms, to settle before it is
        // judged.
        val settleDeadline = System.currentTimeMillis() + 2000L
        while (prepared.room.state == Room.State.CONNECTING &&
            System.currentTimeMillis() < settleDeadline
        ) {
            delay(20)
        }
        // Example: connected at 0 and claimed at 21 000 ms gives age 21 000 ≥ 20 000, so the room
        // is disconnected and the caller connects anew.
        val ageMs = System.currentTimeMillis() - prepared.connectedAtMs
        if (prepared.deviceId != deviceId ||
            ageMs >= PREPARED_ROOM_MAX_AGE_MS ||
            prepared.room.state == Room.State.DISCONNECTED
        ) {
            disconnectQuietly(prepared.room, "prepared room stale")
            return null
        }
        return prepared
    }

    /**
     * A room parked in LiveKitRoomCache for this device is reused with no token or connect.
     * Otherwise the token, URL and room name come from getLiveKitToken and a new room connects.
     * Returns null when no token is available or connect fails.
     */
    private suspend fun connectRoom(deviceId: String, prepared: Boolean): ConnectedRoom? {
        LiveKitRoomCache.take(deviceId)?.let { parked ->
            return ConnectedRoom(
                deviceId = deviceId,
                room = parked.room,
                roomName = parked.roomName,
                prepared = prepared,
            )
        }
        val (token, url, name) = getLiveKitToken(deviceId, "publisher") ?: return null
        val newRoom = LiveKit.create(
            context.applicationContext,
            overrides = LiveKitOverrides(audioOptions = videoOnlyAudioOptions())
        )
        try {
            newRoom.connect(url, token)
        } catch (e: Exception) {
            // The room is disconnected before the cancellation check, so a cancelled connect
            // leaves no half-open room behind either.
            disconnectQuietly(newRoom, "connect failed")
            if (e is CancellationException) throw e
            Log.e(TAG, " [WebRTC] Room connect failed", e)
            return null
        }
        return ConnectedRoom(deviceId, newRoom, name, prepared = prepared)
    }

    private fun disconnectQuietly(targetRoom: Room, reason: String) {
        try {
            targetRoom.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error disconnecting room ($reason)", e)
        }
    }
    
    /**
     * Replaces any start in flight. The old job is cancelled, and its cancellation handler tears
     * down what it built once it gets the mutex. The new job clears leftovers, stops playback,
     * obtains a room, builds decoder and capturer, creates and publishes the track, and starts the
     * watchdog.
     */
    fun startPublishing(deviceId: String, tabletId: String) {
        publishJob?.cancel()
        isStarting = true
        publishJob = scope.launch {
            try {
                publishMutex.withLock {
                    // Ends here if this start was replaced while it waited for the mutex.
                    ensureActive()
                    
                    // Clean up any previous session before starting a new one
                    if (isPublishing || isStopping || room != null || customCapturer != null) {
                        Log.w(TAG, " [WebRTC] Already publishing or stopping, cleaning up old session first")
                        releaseAllPublishResourcesSuspend()
                    }
                    isPublishing = false
                    
                    delay(100)
                    ensureActive()
                    
                    // Stop playback if it's active
                    val playback = PlaybackCamera.getInstance(context)
                    if (playback.playbackActive) {
                        playback.stopPlayback()
                        delay(800) // Wait for playback to stop
                    }
                    
                    // Ensure old room is disconnected and cleared before creating new connection
                    room?.let { oldRoom ->
                        try {
                            oldRoom.disconnect()
                            // Short wait for the disconnection to complete
                            delay(50)
                            Log.i(TAG, " [WebRTC] Old room disconnect completed")
                        } catch (e: Exception) {
                            Log.w(TAG, " [WebRTC] Error disconnecting old room", e)
                        }
                    }
                    // Cleared even when disconnect threw, so the new room always takes its place.
                    room = null
                    isPublishing = false
                    ensureActive()
                    
                    // Reuse a prepared room when available, otherwise fetch a token and connect
                    val connected = takePreparedRoom(deviceId)
                        ?: connectRoom(deviceId, prepared = false)
                    // With no room, the start ends without an exception and isPublishing false; no
                    // decoder, capturer or track has been built yet, so nothing is released.
                    if (connected == null) {
                        Log.e(TAG, " [WebRTC] Failed to get LiveKit token / connect room")
                        return@withLock
                    }
                    ensureActive()
                    
                    // Device id and room name are stored with the room because release parks it in
                    // LiveKitRoomCache only when both are present.
                    room = connected.room
                    roomDeviceId = connected.deviceId
                    roomName = connected.roomName
                    val localParticipant = connected.room.localParticipant
                    
                    // Create custom video capturer and publish track
                    setupVideoCapturer()
                    ensureActive()
                    
                    customCapturer?.let { capturer ->
                        try {
                            // Create video track with custom capturer
                            val track = localParticipant.createVideoTrack("camera", capturer)
                            videoTrack = track
                            // Explicitly enable the track immediately after creation
                            track.enabled = true
                            // Reset frame count for new session
                            frameCount.set(0)
                            
                            // A publish failure is logged and rethrown, so the outer handler
                            // releases everything built so far.
                            try {
                                localParticipant.publishVideoTrack(track, livePublishOptions(20))
                            } catch (e: Exception) {
                                Log.e(TAG, " [WebRTC] Error calling publishVideoTrack()", e)
                                throw e
                            }
                            
                            // Ensure capture is started (if not already)
                            if (!capturer.isCapturing()) {
                                capturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, 30)
                            }
                            
                            // The live state is recorded only after publishing succeeded; the
                            // zeroed frame time puts the watchdog on its start-time rule until the
                            // first frame.
                            isPublishing = true
                            publishStartedAtMs = System.currentTimeMillis()
                            lastH264FrameAtMs.set(0L)
                            recoveryAttempts = 0
                            // A failure of this assignment is ignored so it cannot undo a publish
                            // that already succeeded.
                            try {
                                UvcCamera.f().p = false
                            } catch (_: Exception) { }
                            startFrameWatchdog()
                            
                        } catch (e: Exception) {
                            Log.e(TAG, " [WebRTC] Error creating/publishing video track", e)
                            isPublishing = false
                            throw e
                        }
                    } ?: run {
                        Log.e(TAG, " [WebRTC] Custom capturer is null, cannot create video track")
                        isPublishing = false
                    }
                }
                
            } catch (e: CancellationException) {
                // withLock has already released the mutex by the time the exception reaches this
                // handler, so taking it again does not deadlock; teardown runs before the
                // cancellation is rethrown.
                publishMutex.withLock {
                    releaseAllPublishResourcesSuspend()
                }
                throw e
            } catch (e: Exception) {
                Log.e(TAG, " [WebRTC] Error starting publish", e)
                // Any other failure is logged and torn down without rethrowing, so the job
                // completes normally from the scope's view.
                publishMutex.withLock {
                    releaseAllPublishResourcesSuspend()
                }
            } finally {
                // Only the current start clears the flag; a replaced start must not clear it for
                // the start that replaced it.
                if (publishJob === coroutineContext[Job]) isStarting = false
            }
        }
    }
    
    /**
     * Maps the fetched response to (token, url, room name); null when the client returns nothing.
     */
    private suspend fun getLiveKitToken(deviceId: String, role: String): Triple<String, String, String>? {
        return LiveKitTokenClient.fetch(deviceId, role)?.let { Triple(it.token, it.url, it.room) }
    }
    
    /**
     * Order matters: the camera callback drops frames while mediaCodec is null, and decoded images
     * go to customCapturer, so both are created before the callback is attached. A failure is
     * logged, which can leave customCapturer null.
     */
    private fun setupVideoCapturer() {
        try {
            // Setup MediaCodec decoder first
            setupMediaCodecDecoder()
            
            // Initialize video capturer that will feed I420 frames into this track
            customCapturer = CustomVideoCapturer(
                VIDEO_WIDTH, VIDEO_HEIGHT, // Source resolution (raw frames from camera)
                VIDEO_WIDTH, VIDEO_HEIGHT, // Target resolution (same for now, can be scaled later)
                I420BufferScaler(this)
            )
            
            // Attach frame callback to the camera frame source
            attachCameraFrameCallback()
            
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Error setting up VideoCapturer", e)
        }
    }
    
    /**
     * Nearest-neighbour resize of a packed I420 buffer (Y, then U, then V, no padding) into the
     * target planes, written with relative puts so each plane's position advances. Example
     * 1280x720 to 640x360: scaleX and scaleY are 2.0, so target pixel (10, 5) reads source (20,
     * 10); the chroma planes map 320x180 from 640x360 the same way.
     */
    internal fun scaleI420Buffer(
        sourceBuffer: ByteBuffer,
        sourceWidth: Int,
        sourceHeight: Int,
        targetBuffer: JavaI420Buffer,
        targetWidth: Int,
        targetHeight: Int
    ) {
        // I420 format: Y plane (full size), U plane (1/4 size), V plane (1/4 size)
        val sourceYSize = sourceWidth * sourceHeight
        val sourceUSize = sourceYSize / 4
        val sourceVSize = sourceYSize / 4
        
        // Read source I420 data into byte arrays
        sourceBuffer.rewind()
        val sourceY = ByteArray(sourceYSize)
        val sourceU = ByteArray(sourceUSize)
        val sourceV = ByteArray(sourceVSize)
        
        sourceBuffer.get(sourceY)
        sourceBuffer.get(sourceU)
        sourceBuffer.get(sourceV)
        
        // Get target buffer planes for direct write
        val targetY = targetBuffer.dataY
        val targetU = targetBuffer.dataU
        val targetV = targetBuffer.dataV
        
        // Calculate scaling factors
        val scaleX = sourceWidth.toFloat() / targetWidth.toFloat()
        val scaleY = sourceHeight.toFloat() / targetHeight.toFloat()
        
        // Scale Y plane (full resolution)
        for (ty in 0 until targetHeight) {
            // The clamp keeps the last rows and columns inside the source; e.g. upscaling 640 to
            // 1280 gives scaleX 0.5, so tx 1279 maps to 639.
            val sourceY0 = (ty * scaleY).toInt().coerceAtMost(sourceHeight - 1)
            val sourceRowOffset = sourceY0 * sourceWidth
            
            for (tx in 0 until targetWidth) {
                val sourceX = (tx * scaleX).toInt().coerceAtMost(sourceWidth - 1)
                val sourceIndex = sourceRowOffset + sourceX
                
                // Direct write to target buffer
                if (sourceIndex < sourceYSize) {
                    targetY.put(sourceY[sourceIndex])
                }
            }
        }
        
        // Scale U and V planes (1/4 resolution, half width and height)
        val targetUVWidth = targetWidth / 2
        val targetUVHeight = targetHeight / 2
        val sourceUVWidth = sourceWidth / 2
        val sourceUVHeight = sourceHeight / 2
        
        val uvScaleX = sourceUVWidth.toFloat() / targetUVWidth.toFloat()
        val uvScaleY = sourceUVHeight.toFloat() / targetUVHeight.toFloat()
        
        for (ty in 0 until targetUVHeight) {
            val sourceY0 = (ty * uvScaleY).toInt().coerceAtMost(sourceUVHeight - 1)
            val sourceRowOffset = sourceY0 * sourceUVWidth
            
            for (tx in 0 until targetUVWidth) {
                val sourceX = (tx * uvScaleX).toInt().coerceAtMost(sourceUVWidth - 1)
                val sourceIndex = sourceRowOffset + sourceX
                
                if (sourceIndex < sourceUSize && sourceIndex < sourceVSize) {
                    targetU.put(sourceU[sourceIndex])
                    targetV.put(sourceV[sourceIndex])
                }
            }
        }
    }
    
    /**
     * Builds the decode chain: a HandlerThread whose looper runs both decode posts and ImageReader
     * callbacks, a three-image YUV_420_888 ImageReader, and an AVC decoder whose output surface is
     * that reader. Any earlier chain is released first, and errors are only logged.
     */
    private fun setupMediaCodecDecoder() {
        try {
            // Release old decoder if exists
            releaseMediaCodec()
            
            // Initialize decoder thread (used for callbacks)
            decoderThread = HandlerThread("WebRTCDecoderThread").apply {
                start()
                decoderHandler = Handler(looper)
            }
            
            // Create ImageReader for MediaCodec output
            imageReader = ImageReader.newInstance(
                VIDEO_WIDTH, 
                VIDEO_HEIGHT, 
                ImageFormat.YUV_420_888,
                3 // Triple buffering for smoother pipeline
            )
            
            // Runs on the decoder thread. acquireLatestImage discards older pending images, so
            // under load only the newest decoded frame is converted.
            imageReader?.setOnImageAvailableListener(ImageReader.OnImageAvailableListener { reader ->
                if (isStopping) {
                    return@OnImageAvailableListener
                }
                val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
                // Every acquired image is closed in finally, including on the early return, which
                // frees its slot among the reader's three.
                try {
                    if (isStopping || !isFramePipelineActive()) {
                        return@OnImageAvailableListener
                    }
                    val width = image.width
                    val height = image.height
                    val i420Buffer = imageToI420(image)
                    if (i420Buffer != null && !isStopping) {
                        customCapturer?.onFrameCaptured(i420Buffer, width, height)
                        frameCount.incrementAndGet()
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, " [WebRTC] OutOfMemoryError processing decoded image", e)
                    // An OutOfMemoryError drops only this frame; the listener keeps running for
                    // the next image.
                    System.gc()
                } catch (e: Exception) {
                    Log.e(TAG, " [WebRTC] Error processing decoded image", e)
                } finally {
                    image.close()
                }
            }, decoderHandler)
            
            // Create MediaCodec format for H264
            val mediaFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                VIDEO_WIDTH,
                VIDEO_HEIGHT
            )
            
            // Create and configure MediaCodec with ImageReader's surface
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Rendering to the ImageReader surface means decoded frames reach the listener as
            // Images rather than through output buffers.
            mediaCodec?.configure(mediaFormat, imageReader?.surface, null, 0)
            
            mediaCodec?.start()
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Error setting up MediaCodec decoder", e)
        }
    }
    
    /**
     * Runs on the decoder thread through processH264Frame. Timeouts of 0 mean no waiting: when no
     * input buffer is free the frame is dropped, and only output that is already available is
     * drained.
     */
    private fun decodeH264Frame(h264Frame: ByteArray) {
        if (!isFramePipelineActive()) return
        val codec = mediaCodec ?: return
        try {
            // Feed H264 frame to decoder
            val inputBufferIndex = codec.dequeueInputBuffer(0)
            if (inputBufferIndex >= 0) {
                val inputBuffer = codec.getInputBuffer(inputBufferIndex)
                inputBuffer?.let {
                    it.clear()
                    // A frame larger than the input buffer throws BufferOverflowException, which
                    // the generic catch logs, dropping that frame.
                    it.put(h264Frame)
                    codec.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        h264Frame.size,
                        0,  // No timestamp needed for real-time
                        0
                    )
                }
            }
            
            // Get decoded output
            val bufferInfo = MediaCodec.BufferInfo()
            var outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            
            // Each buffer released with render true is drawn to the ImageReader surface, which
            // fires the listener; the loop stops at the first negative index, which includes the
            // try-again and format-change codes.
            while (outputBufferIndex >= 0) {
                codec.releaseOutputBuffer(outputBufferIndex, true) // true = render to surface
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            }
        } catch (e: IllegalStateException) {
            // IllegalStateException is taken to mean the codec is dead. The identity check skips
            // invalidation when a release or recovery already replaced this codec while the decode
            // ran.
            if (isFramePipelineActive() && mediaCodec === codec) {
                invalidateMediaCodecDecoder("codec dead: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Error decoding H264 frame", e)
        }
    }
    
    /**
     * Copies the three planes while honoring row and pixel strides, so both planar and
     * interleaved-chroma layouts come out as packed I420. Example 1280x720: Y is 921 600 bytes, U
     * and V 230 400 each, 1 382 400 in total, matching the size onFrameCaptured requires. Returns
     * null on fewer than three planes or any error.
     */
    private fun imageToI420(image: Image): ByteBuffer? {
        // Converts the decoded image into a tightly packed I420 buffer
        return try {
            val width = image.width
            val height = image.height
            val planes = image.planes
            
            if (planes.size < 3) return null
            
            // Calculate required buffer size
            val ySize = width * height
            val uvSize = ySize / 4
            val totalSize = ySize + uvSize * 2
            
            // Additional safety check: ensure we have enough memory
            val runtime = Runtime.getRuntime()
            val availableMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
            // The check only logs and requests a GC; the allocation below still runs, and an
            // OutOfMemoryError is caught at the end.
            if (availableMemory < totalSize * 2) { // Need at least 2x for safety
                Log.w(TAG, " [WebRTC] Low memory warning: available=${availableMemory / 1024 / 1024}MB, needed=${totalSize / 1024}KB")
                System.gc() // Try to free memory
            }
            
            val i420Buffer = ByteBuffer.allocateDirect(totalSize)
            
            // Process Y plane (full resolution)
            val yPlane = planes[0]
            val yBuffer = yPlane.buffer
            val yRowStride = yPlane.rowStride
            val yPixelStride = yPlane.pixelStride
            
            val ySrc = ByteArray(ySize)
            var yIndex = 0
            for (y in 0 until height) {
                val rowOffset = y * yRowStride
                for (x in 0 until width) {
                    // Absolute get leaves the plane buffer's position untouched; with a pixel
                    // stride of 2 the column step skips the interleaved neighbour byte.
                    ySrc[yIndex++] = yBuffer[rowOffset + x * yPixelStride]
                }
            }
            
            // Process U and V planes (quarter resolution)
            val uPlane = planes[1]
            val vPlane = planes[2]
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer
            val uRowStride = uPlane.rowStride
            val vRowStride = vPlane.rowStride
            val uPixelStride = uPlane.pixelStride
            val vPixelStride = vPlane.pixelStride
            
            // Integer division, so an odd width or height drops the last chroma column or row.
            val uvHalfHeight = height / 2
            val uvHalfWidth = width / 2
            val uSrc = ByteArray(uvSize)
            val vSrc = ByteArray(uvSize)
            var uvIndex = 0
            
            for (y in 0 until uvHalfHeight) {
                val uRowOffset = y * uRowStride
                val vRowOffset = y * vRowStride
                for (x in 0 until uvHalfWidth) {
                    uSrc[uvIndex] = uBuffer[uRowOffset + x * uPixelStride]
                    vSrc[uvIndex] = vBuffer[vRowOffset + x * vPixelStride]
                    uvIndex++
                }
            }
            
            // Use bulk put operations for efficiency
            i420Buffer.put(ySrc)
            i420Buffer.put(uSrc)
            i420Buffer.put(vSrc)
            
            i420Buffer.rewind()
            i420Buffer
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, " [WebRTC] OutOfMemoryError converting Image to I420", e)
            System.gc() // Try to free memory
            null
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Error converting Image to I420", e)
            null
        }
    }
    
    /**
     * A VideoCapturer that takes packed I420 buffers from the service instead of owning a camera.
     * Frames reach WebRTC only while the observer given to initialize is present; stopCapture
     * reports the stop and clears it, after which onFrameCaptured drops everything.
     */
    class CustomVideoCapturer(
        private val width: Int,
        private val height: Int,
        private val targetWidth: Int,
        private val targetHeight: Int,
        private val scaleFunction: (ByteBuffer, Int, Int, JavaI420Buffer, Int, Int) -> Unit
    ) : VideoCapturer {
        @Volatile
        private var capturerObserver: CapturerObserver? = null
        
        @Volatile
        private var isCapturing = false
        private val lock = Any()
        
        /**
         * Counts frames delivered to the observer; it gates the log lines below and is separate
         * from the service's frameCount.
         */
        private var frameCount = 0

        /**
         * Earliest wall-clock time at which the next frame is accepted.
         */
        private var nextFrameDueMs = 0L
        private val FRAME_INTERVAL_MS = 50L // 20fps cap
        
        override fun initialize(
            surfaceTextureHelper: SurfaceTextureHelper?,
            context: android.content.Context?,
            capturerObserver: CapturerObserver?
        ) {
            this.capturerObserver = capturerObserver
        }
        
        override fun startCapture(width: Int, height: Int, framerate: Int) {
            isCapturing = true
            // Notify WebRTC that capture has started
            capturerObserver?.onCapturerStarted(true)
        }
        
        override fun stopCapture() {
            // The flag check makes a second stop, such as the one inside dispose, return without
            // notifying again.
            synchronized(lock) {
                if (!isCapturing) {
                    return
                }
                isCapturing = false
                
                // Notify WebRTC that capture stopped before clearing capturerObserver
                try {
                    capturerObserver?.onCapturerStopped()
                } catch (e: Exception) {
                    Log.e(TAG, " [WebRTC] Error calling onCapturerStopped", e)
                }
                
                // Clear capturerObserver after notifying
                capturerObserver = null
            }
        }
        
        override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        }
        
        override fun dispose() {
            // stopCapture synchronizes on the same lock; Java monitors are reentrant, so the
            // nested call does not block the owning thread.
            synchronized(lock) {
                try {
                    stopCapture()
                    capturerObserver = null
                } catch (e: Exception) {
                    Log.e(TAG, " [WebRTC] Error disposing capturer", e)
                }
            }
        }
        
        override fun isScreencast(): Boolean {
            return false
        }
        
        fun isCapturing(): Boolean {
            return isCapturing
        }
        
        /**
         * Called on the decoder thread. Each accepted buffer is size-checked, copied or scaled
         * into a fresh JavaI420Buffer, wrapped in a VideoFrame and passed to the observer, then
         * released here on every path.
         */
        fun onFrameCaptured(i420Buffer: ByteBuffer, actualWidth: Int, actualHeight: Int) {
            // Check if capturer is initialized
            if (capturerObserver == null) {
                // Only log once
                if (frameCount == 0) {
                    Log.w(TAG, " [WebRTC] CapturerObserver is null, waiting for initialization...")
                }
                return
            }
            
            // Throttle frames to at most one per FRAME_INTERVAL_MS
            val now = System.currentTimeMillis()
            if (now < nextFrameDueMs) return
            // Moves the schedule one interval ahead but never lets it lag more than half an
            // interval behind now. E.g. due 1000 and a frame at 1010 give max(1050, 985) = 1050.
            // After a pause, a frame at 5000 gives max(1100, 4975) = 4975, so one more frame may
            // follow at once before the 50 ms spacing resumes.
            nextFrameDueMs = maxOf(nextFrameDueMs + FRAME_INTERVAL_MS, now - FRAME_INTERVAL_MS / 2)
            
            // Check memory before processing to prevent OOM
            val runtime = Runtime.getRuntime()
            val usedMemory = runtime.totalMemory() - runtime.freeMemory()
            val availableMemory = runtime.maxMemory() - usedMemory
            val memoryPressure = availableMemory < 50 * 1024 * 1024 // Less than 50MB available
            
            if (memoryPressure) {
                if (frameCount % 30 == 0) {
                    Log.w(TAG, " [WebRTC] Low memory (${availableMemory / 1024 / 1024}MB), skipping frame")
                }
                return // Skip frame while memory pressure is high
            }
            
            var scaledBuffer: JavaI420Buffer? = null
            var videoFrame: VideoFrame? = null
            try {
                // Check buffer capacity before reading
                val bufferCapacity = i420Buffer.capacity()
                // E.g. 1280x720 gives 921 600 × 3 / 2 = 1 382 400 bytes.
                val requiredSize = actualWidth * actualHeight * 3 / 2 // I420 format size
                
                // Reset buffer position to 0 to ensure we read from the beginning
                i420Buffer.rewind()
                
                if (bufferCapacity < requiredSize) {
                    Log.e(TAG, " [WebRTC] BufferUnderflow: buffer capacity ($bufferCapacity) < actual ($requiredSize) for ${actualWidth}x${actualHeight}")
                    return
                }
                
                // Create JavaI420Buffer for target size
                val targetBuffer = JavaI420Buffer.allocate(targetWidth, targetHeight)
                scaledBuffer = targetBuffer
                
                // Only scale if sizes don't match, otherwise copy directly for performance
                if (actualWidth != targetWidth || actualHeight != targetHeight) {
                    scaleFunction(i420Buffer, actualWidth, actualHeight, targetBuffer, targetWidth, targetHeight)
                } else {
                    // Direct copy if no scaling needed
                    val sourceYSize = actualWidth * actualHeight
                    val sourceUSize = sourceYSize / 4
                    val sourceVSize = sourceYSize / 4
                    
                    // Use direct buffer access for better performance
                    fun plane(buffer: ByteBuffer, offset: Int, size: Int): ByteBuffer {
                        val duplicate = buffer.duplicate()
                        duplicate.position(offset)
                        duplicate.limit(offset + size)
                        return duplicate
                    }
                    
                    targetBuffer.dataY.put(plane(i420Buffer, 0, sourceYSize))
                    targetBuffer.dataU.put(plane(i420Buffer, sourceYSize, sourceUSize))
                    targetBuffer.dataV.put(plane(i420Buffer, sourceYSize + sourceUSize, sourceVSize))
                }
                
                // Create VideoFrame from I420 buffer
                val frame = VideoFrame(targetBuffer, 0, System.nanoTime())
                videoFrame = frame
                
                // Send to WebRTC pipeline
                capturerObserver?.onFrameCaptured(frame)
                
                frameCount++
                
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, " [WebRTC] OutOfMemoryError creating VideoFrame", e)
                System.gc() // Try to free memory
            } catch (e: Exception) {
                Log.e(TAG, " [WebRTC] Error creating VideoFrame", e)
            } finally {
                // Release the frame (which owns the buffer), or the buffer alone if no frame was created
                if (videoFrame != null) {
                    videoFrame.release()
                } else {
                    scaledBuffer?.release()
                }
            }
        }
    }
    
    
    /**
     * Passes 0, which stopPublishingAndAwait raises to its 1600 ms floor, so this call also blocks
     * the caller.
     */
    fun stopPublishing() {
        stopPublishingAndAwait(0L)
    }
    
    /**
     * Polls every 20 ms on the calling thread. Gives up early when the caller cancels, when no
     * start was ever launched, or when the start finished without a ready stream; an interrupt is
     * restored on the thread and reported as false.
     */
    fun awaitPublishReady(
        timeoutMs: Long = 8000L,
        cancelled: () -> Boolean = { false }
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (cancelled()) return false
            if (isStreamReadyForViewing()) return true
            val job = publishJob
            if (job == null || (job.isCompleted && !isStreamReadyForViewing() && !isStarting)) {
                return false
            }
            try {
                Thread.sleep(20)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return isStreamReadyForViewing()
    }

    fun stopPublishingAndAwait(timeoutMs: Long = 5000L) {
        publishJob?.cancel()
        // Floor of 1600 ms: stopPublishing's 0 becomes 1600, while the default 5000 stays 5000.
        val effectiveTimeout = maxOf(timeoutMs, 1600L)
        try {
            runBlocking {
                withTimeoutOrNull(effectiveTimeout) {
                    // Raised inside the blocking section so frame work and recovery stop while the
                    // cancelled start runs its own teardown; the second release under the mutex
                    // then clears whatever remains. On timeout the finally still lowers the flag.
                    isStopping = true
                    try {
                        publishJob?.join()
                        publishMutex.withLock {
                            releaseAllPublishResourcesSuspend()
                        }
                    } finally {
                        isStopping = false
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error in stopPublishingAndAwait", e)
        }
    }
    
    private fun releaseMediaCodec() {
        // Pending decode posts are removed first and mediaCodec is nulled before stopping, so
        // queued or concurrent decode calls find no codec. The listener is detached before the
        // reader closes, and quitSafely lets messages already due run before the thread exits.
        decoderHandler?.removeCallbacksAndMessages(null)

        val codec = mediaCodec
        mediaCodec = null

        try {
            codec?.stop()
        } catch (_: IllegalStateException) {
            // already stopped / error state
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error stopping MediaCodec", e)
        }

        try {
            codec?.release()
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error releasing MediaCodec", e)
        }

        try {
            imageReader?.setOnImageAvailableListener(null, null)
            imageReader?.close()
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error closing ImageReader", e)
        }
        imageReader = null
        decoderHandler = null

        try {
            decoderThread?.quitSafely()
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error quitting decoder thread", e)
        }
        decoderThread = null
    }

    private fun detachFrameSource() {
        // Removes only the callback this service registered, then forgets it.
        frameCallback?.let { callback ->
            TalreRoController.getInstance(context).frameCallbacks.remove(callback)
        }
        frameCallback = null
    }

    /**
     * This drops the reference and releases the dead codec. decodeH264Frame and processH264Frame
     * then return early until setupMediaCodecDecoder installs a new codec.
     */
    private fun invalidateMediaCodecDecoder(reason: String) {
        val codec = mediaCodec ?: return
        Log.w(TAG, " [WebRTC] MediaCodec decoder invalidated ($reason)")
        mediaCodec = null
        try {
            codec.release()
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error releasing MediaCodec", e)
        }
    }

    /**
     * Checks every 1500 ms while publishing and not stopping. Example: publish at t=0 with no
     * frames; the checks near 1500 and 3000 do nothing, and the one near 4500 exceeds 4000 ms and
     * schedules no_frames_after_start.
     */
    private fun startFrameWatchdog() {
        frameWatchdogJob?.cancel()
        frameWatchdogJob = scope.launch {
            while (isActive) {
                delay(1500)
                if (isPublishing && !isStopping) {
                    val lastFrame = lastH264FrameAtMs.get()
                    val now = System.currentTimeMillis()
                    if (lastFrame > 0L) {
                        if (now - lastFrame > FRAME_STALL_MS) {
                            scheduleStreamRecovery("frame_stall")
                        }
                    } else if (publishStartedAtMs > 0L &&
                        now - publishStartedAtMs > 4000L
                    ) {
                        scheduleStreamRecovery("no_frames_after_start")
                    }
                }
            }
        }
    }

    private fun stopFrameWatchdog() {
        frameWatchdogJob?.cancel()
        frameWatchdogJob = null
    }

    /**
     * Takes the frame path apart, asks CameraSettingsService to recover the USB preview, then
     * rebuilds decoder and callback. If recovery reports failure, the path stays detached with the
     * old frame time, so the watchdog keeps seeing a stall and schedules again after the debounce
     * until MAX_STREAM_RECOVERY is reached.
     */
    private suspend fun performStreamRecovery(reason: String) {
        try {
            detachFrameSource()
            releaseMediaCodec()
            delay(50)
            if (!CameraSettingsService.getInstance(context).recoverUsbPreview(reason)) {
                Log.e(TAG, " [WebRTC] USB preview recovery failed ($reason)")
                return
            }
            // Zeroing the frame time moves the watchdog to its start-time rule; publishStartedAtMs
            // is more than 4000 ms old by now, so if no frame arrives before the next check
            // another request follows, subject to the debounce.
            lastH264FrameAtMs.set(0L)
            setupMediaCodecDecoder()
            attachCameraFrameCallback()
            try {
                UvcCamera.f().p = false
            } catch (_: Exception) { }
        } catch (e: Exception) {
            Log.e(TAG, " [WebRTC] Stream recovery error ($reason)", e)
        }
    }

    private fun attachCameraFrameCallback() {
        // Detaches any earlier callback, then registers one that forwards H.264 frames to
        // processH264Frame while the pipeline is active and a decoder exists. The Thread.sleep
        // blocks the calling thread for 150 ms.
        val camera = UvcCamera.f()
        detachFrameSource()
        
        try {
            if (!camera.d) {
                Log.w(TAG, " [WebRTC] Camera not previewing, starting preview...")
                camera.q()
                Thread.sleep(150)
            }
        } catch (e: Exception) {
            Log.w(TAG, " [WebRTC] Error checking/starting camera preview", e)
        }

        val callback = IFrameCallback { frameData ->
            if (!isFramePipelineActive()) return@IFrameCallback
            if (frameData != null && mediaCodec != null) {
                // Frames of exactly this byte length are dropped without decoding.
                if (frameData.size == 345600) return@IFrameCallback
                processH264Frame(frameData)
            }
        }
        
        frameCallback = callback
        val talreRo = TalreRoController.getInstance(context)
        UvcCamera.f().m()
        // Under talreRo.lock the callback is first removed so it is never listed twice, then fed a
        // copy of the cached frames when playback was not active, the cache is non-empty and the
        // last stream time is under 1500 ms old, and only then added to the live callback list.
        synchronized(talreRo.lock) {
            talreRo.frameCallbacks.remove(callback)
            // Replay recently cached frames to the new callback before registering it
            val recentFrames = if (!talreRo.wasPlaying &&
                talreRo.frames.frames.isNotEmpty() &&
                SystemClock.elapsedRealtime() - talreRo.lastStreamTime < 1500L
            ) {
                // The copy is a snapshot, so the replay does not iterate the controller's own
                // list.
                ArrayList<ByteArray>(talreRo.frames.frames)
            } else {
                emptyList<ByteArray>()
            }
            for (frame in recentFrames) {
                callback.onFrame(frame)
            }
            talreRo.frameCallbacks.add(callback)
        }
    }
    
    /**
     * Runs on the camera callback's thread. The arrival time is stamped before decoding, so the
     * watchdog sees the camera as alive even if decoding later fails, and any frame resets the
     * recovery count. Decoding is posted to the decoder thread, one frame after another in the
     * same queue as the ImageReader callbacks; with no handler the frame is dropped.
     */
    private fun processH264Frame(h264Frame: ByteArray) {
        if (!isFramePipelineActive() || mediaCodec == null) return
        lastH264FrameAtMs.set(System.currentTimeMillis())
        if (recoveryAttempts > 0) recoveryAttempts = 0

        decoderHandler?.let { handler ->
            handler.post {
                // Checked again at run time because a stop may have begun after the post.
                if (!isFramePipelineActive()) return@post
                decodeH264Frame(h264Frame)
            }
        }
    }

    /**
     * Tears down in dependency order: watchdog and recovery, then the frame source, the capturer's
     * observer, the published track, the decoder, the room (parked or disconnected) and last the
     * capturer itself. Steps check for missing pieces, so a second run after the cancelled start's
     * own teardown finds little left to do.
     */
    private suspend fun releaseAllPublishResourcesSuspend() {
        stopFrameWatchdog()
        recoveryJob?.cancel()
        recoveryJob = null
        lastH264FrameAtMs.set(0L)
        recoveryAttempts = 0
        // Set isPublishing to false to stop frame processing
        isPublishing = false
        
        // Stop frame pipeline first
        detachFrameSource()

        // Stop video capturer - this stops the frame pipeline from WebRTC side
        customCapturer?.let {
            try {
                // Stopping capture clears the observer, so frames still in the decoder are dropped
                // in onFrameCaptured rather than pushed into a track being unpublished.
                it.stopCapture()
                // Small delay before releasing further resources
                delay(50)
                Log.d(TAG, " [WebRTC] Capturer stopped")
            } catch (e: Exception) {
                Log.e(TAG, " [WebRTC] Error stopping capturer", e)
            }
        }

        val trackToUnpublish = videoTrack
        val roomToDisconnect = room
        if (trackToUnpublish != null && roomToDisconnect != null) {
            try {
                // false is the stopOnUnpublish flag, so the track is not stopped here; it is
                // stopped explicitly below.
                roomToDisconnect.localParticipant.unpublishTrack(trackToUnpublish, false)
            } catch (e: Exception) {
                Log.w(TAG, " [WebRTC] Error unpublishing video track (may not be published yet)", e)
            }
        }

        if (roomName == null || roomDeviceId == null) {
            // Room was not prepared for idle caching — leave time for unpublish to drain.
            delay(PEER_CONNECTION_DRAIN_MS)
        }

        trackToUnpublish?.let {
            try {
                it.stop()
                Log.d(TAG, " [WebRTC] Video track stopped")
            } catch (e: Exception) {
                Log.e(TAG, " [WebRTC] Error stopping video track", e)
            }
        }
        videoTrack = null

        // Release codec and image reader after the track is stopped.
        releaseMediaCodec()

        // With device id and room name known, the still-connected room is parked in
        // LiveKitRoomCache for connectRoom to reuse; otherwise it is disconnected.
        if (roomToDisconnect != null) {
            val cacheDeviceId = roomDeviceId
            val cacheRoomName = roomName
            if (cacheDeviceId != null && cacheRoomName != null) {
                LiveKitRoomCache.park(cacheDeviceId, roomToDisconnect, cacheRoomName)
            } else {
                try {
                    roomToDisconnect.disconnect()
                    delay(50)
                    Log.d(TAG, " [WebRTC] Room disconnected")
                } catch (e: Exception) {
                    Log.e(TAG, " [WebRTC] Error disconnecting room", e)
                }
            }
        }
        room = null
        roomDeviceId = null
        roomName = null

        customCapturer?.let {
            try {
                it.dispose()
                Log.d(TAG, " [WebRTC] Capturer disposed")
            } catch (e: Exception) {
                Log.e(TAG, " [WebRTC] Error disposing capturer", e)
            }
        }
        // Cleared after dispose so the next start's setupVideoCapturer builds a fresh capturer.
        customCapturer = null
        frameCount.set(0)
    }
    
}
