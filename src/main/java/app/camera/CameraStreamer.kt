/*
 * Streams a chosen CVBS input into an ExternalI420Capturer, either from its own Camera2Source or
 * from a VisionCvbsFeed relay, and recovers when an active relay closes. openCamera selects the
 * channel through syuChannel, waits for a stable signal and starts a camera on the router's
 * current route. openCvbsSource adds a socket probe, run once per source, when no frames arrive,
 * and the probe may rewrite the route. openVisionFeed connects to the relay and waits for its
 * first frame, and recoverCvbs retries the relay before it falls back to an own camera.
 * recoverCvbs and release change feed, camera and owner under the instance lock, and generation
 * lets late work for an ended stream discard itself.
 */
package app.camera

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import app.camera2.CameraSource
import com.soldeno.remote.tablet.CameraTypeTrampolineActivity
import com.soldeno.remote.tablet.services.vision.SoldenoVisionArbiter
import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer
import com.soldeno.remote.tablet.services.webrtc.LiveKitVideoPublisher
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streams the selected CVBS source to LiveKit, either from an own Camera2 session or from the
 * vision service's shared CVBS relay.
 */
class CameraStreamer(context: Context) : IntCallbackTarget {

    val appContext = context.applicationContext
    val syuChannel = SyuChannel(appContext)
    val router = CvbsCameraRouter(appContext)
    val publisher = LiveKitVideoPublisher(appContext)
    /**
     * A single worker thread named UvxLiveStreamer, so tasks submitted to it run one at a time in
     * submission order.
     */
    val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "UvxLiveStreamer") }

    /**
     * release increments this; async work captures the value when it starts and drops its result
     * once the two differ.
     */
    @Volatile var generation: Int = 0

    @Volatile var running: Boolean = false
    var capturer: ExternalI420Capturer? = null

    /** Own Camera2 session. */
    var camera: Camera2Source? = null

    /** Relay from the vision service. */
    var feed: VisionCvbsFeed? = null
    /**
     * OWN after recoverCvbs stores an own camera, VISION after it stores a relay.
     */
    var owner: OutputOwner = OutputOwner.OWN
    /**
     * recoverCvbs reads the channel from this on each attempt; release clears it, which ends
     * recovery.
     */
    @Volatile var requestedSource: CameraSource? = null
    /**
     * Invoked with a reason when the camera in use reports an error, or when recovery gives up
     * after 10 s.
     */
    @Volatile var unavailableCallback: ((String) -> Unit)? = null

    /** Selects the channel for [source] and opens the camera bound to it on the current route. */
    fun openCamera(
        source: CameraSource,
        capturer: ExternalI420Capturer,
    ): Camera2Source? {
        val route = router.currentRoute
        // CVBS2 gets no channel command when the route maps it to a different socket than CVBS1,
        // because it then opens on its own socket; on a shared socket the channel is switched.
        // Example: route (a, b) gives null, route (a, a) gives source.channel.
        val channel = if (source == CameraSource.CVBS2 && route.cvbs1 != route.cvbs2) null else source.channel
        if (channel != null) {
            // A refused openChannel fails the open only when bindToolkit returns a service; with
            // no service the camera is still opened.
            if (!syuChannel.openChannel(channel)) {
                if (syuChannel.bindToolkit() != null) {
                    Log.e(TAG, "Cannot select UVX video channel $channel (SYU service refused)")
                    return null
                }
                Log.w(TAG, "No SYU service -> camera opened without channel command")
            }
        }
        // Wait until the switched channel reports a stable signal before opening the camera.
        if (channel != null) {
            val deadline = SystemClock.elapsedRealtime() + 5_000L
            // Polls every 50 ms and stops when pendingResult is null, or when it is true,
            // pendingSwitch is non-negative and at least 800 ms have passed since lastOpenTime;
            // after 5 s it opens anyway.
            while (true) {
                val reply = syuChannel.pendingResult ?: break
                val now = SystemClock.elapsedRealtime()
                if (reply && syuChannel.pendingSwitch >= 0 && now - syuChannel.lastOpenTime >= 800L) break
                if (now >= deadline) {
                    Log.w(TAG, "Channel $channel: no stable signal after 5 s, opening anyway")
                    break
                }
                Thread.sleep(50L)
            }
        }
        // Every source other than CVBS2 binds to route.cvbs1.
        val binding = if (source == CameraSource.CVBS2) route.cvbs2 else route.cvbs1
        // self is set after construction so that the error callback can compare the camera in use
        // with itself; the callback reads it only later.
        var self: Camera2Source? = null
        val opened = Camera2Source(appContext, binding, { data: ByteBuffer, width: Int, height: Int ->
            capturer.pushI420(data, width, height)
        }, { error: String ->
            // Only the camera that is still in use reports the loss of its source.
            if (camera === self) unavailableCallback?.invoke(error)
        })
        self = opened
        // closeChannel runs before a null return even when no channel was selected above.
        if (!opened.start()) {
            syuChannel.closeChannel()
            return null
        }
        return opened
    }

    /** Connects to the vision relay and waits for its first frame. */
    fun openVisionFeed(
        channel: Int,
        capturer: ExternalI420Capturer,
        streamGeneration: Int,
    ): VisionCvbsFeed? {
        var self: VisionCvbsFeed? = null
        // Set by the lost callback, so the first-frame wait ends early and a relay that closed
        // before being stored is discarded.
        val reportedClose = AtomicBoolean(false)
        val opened = VisionCvbsFeed({ data: ByteBuffer, width: Int, height: Int ->
            capturer.pushI420(data, width, height)
        }, { _: String ->
            reportedClose.set(true)
            // A relay that closes while it is the active feed is recovered off the caller's thread.
            if (feed === self && generation == streamGeneration) {
                // A daemon thread, so recovery neither blocks the feed's reader thread nor keeps
                // the process alive.
                Thread({ recoverCvbs(streamGeneration) }, "UvxCvbsRecovery").apply {
                    isDaemon = true
                    start()
                }
            }
        }, "com.soldeno.vision.cvbs")
        self = opened
        // A failed connect needs no stop here, because start has already closed its socket.
        if (!opened.start(channel)) return null
        // Wait for the first frame instead of a fixed sleep.
        val firstFrameDeadline = SystemClock.elapsedRealtime() + 3_000L
        // The wait ends on the first frame, a reported close, the 3 s deadline, or a generation
        // change from release.
        while (opened.firstFrameMs == 0L && !reportedClose.get() &&
            SystemClock.elapsedRealtime() < firstFrameDeadline && generation == streamGeneration
        ) Thread.sleep(50L)
        // A feed that got a frame is returned even after a generation change; recoverCvbs checks
        // generation again under the lock and stops it.
        if (opened.firstFrameMs <= 0L || reportedClose.get()) {
            opened.stop()
            return null
        }
        return opened
    }

    /** Runs after the relay closed unexpectedly; tries the relay again, then an own camera. */
    fun recoverCvbs(streamGeneration: Int) {
        // Clearing feed under the lock makes the closed relay's callback ignore any further
        // report, since that callback compares feed with itself.
        synchronized(this) {
            if (generation != streamGeneration) return
            // The old relay has already closed; recovery creates a different one.
            feed = null
        }
        val startedAt = SystemClock.elapsedRealtime()
        val deadline = startedAt + 10_000L
        while (SystemClock.elapsedRealtime() < deadline) {
            // Takes a snapshot under the lock and returns silently if the stream stopped, was
            // superseded, or has no request or capturer.
            val (request, cap) = synchronized(this) {
                if (!running || generation != streamGeneration) return
                val request = requestedSource ?: return
                val cap = capturer ?: return
                request to cap
            }
            // A source without a channel ends recovery without invoking unavailableCallback.
            val channel = request.channel ?: return
            val vision = openVisionFeed(channel, cap, streamGeneration)
            var recovered = false
            if (vision != null) {
                // The relay becomes the active feed only if the same stream is still running; a
                // channel requested meanwhile is forwarded to it.
                synchronized(this) {
                    if (running && generation == streamGeneration) {
                        feed = vision
                        owner = OutputOwner.VISION
                        requestedSource?.channel?.let { latest ->
                            if (latest != channel) vision.sendChannel(latest)
                        }
                        recovered = true
                    }
                }
                // A relay opened for a stream that has since ended is stopped and not stored.
                if (!recovered) {
                    vision.stop()
                }
                return
            }
            // While the vision service still holds the source, give its relay time to come back.
            if (SystemClock.elapsedRealtime() - startedAt < 4_000L &&
                SoldenoVisionArbiter.visionHolds("cvbs")
            ) {
                Thread.sleep(300L)
                continue
            }
            // The own camera opens under the lock so that release cannot stop the stream between
            // the running check and storing camera.
            synchronized(this) {
                if (!running || generation != streamGeneration) return
                val own = openCvbsSource(request, cap)
                if (own != null) {
                    camera = own
                    owner = OutputOwner.OWN
                    recovered = true
                }
            }
            if (recovered) return
            Thread.sleep(300L)
        }
        // After 10 s with neither a relay nor an own camera, the loss is reported once.
        Log.e(TAG, "CVBS source not recovered in 10000ms")
        unavailableCallback?.invoke("cvbs source unavailable")
    }

    /**
     * Opens the own camera for [source]; if it shows no image, probes the candidate sockets once
     * per source, stores the route found and opens the camera again on it.
     */
    fun openCvbsSource(
        source: CameraSource,
        capturer: ExternalI420Capturer,
    ): Camera2Source? {
        CameraTypeTrampolineActivity.ensureCameraType(appContext)
        val openedSource = openCamera(source, capturer)
        if (openedSource != null) {
            // The opened camera has up to 3 s to start streaming before the route is doubted.
            val streamDeadline = SystemClock.elapsedRealtime() + 3_000L
            while (!openedSource.streaming && SystemClock.elapsedRealtime() < streamDeadline) {
                Thread.sleep(50L)
            }
            if (openedSource.streaming) return openedSource
        }
        // Each source is probed only once; afterwards the current route is trusted.
        val alreadyProbed = synchronized(router.probedSources) {
            router.probedSources.contains(source)
        }
        // After the first probe, the camera that is not streaming, or null, is returned as is.
        if (alreadyProbed) return openedSource
        // The camera and channel are released first so that the probe can open the candidate
        // sockets.
        if (openedSource != null) {
            openedSource.stop()
            syuChannel.closeChannel()
        }

        val caller = { channel: Int -> checkCameraChannelOrSyu(this, channel) }
        // The source is marked before probing, so a failed probe is not repeated.
        synchronized(router.probedSources) {
            router.probedSources.add(source)
        }
        val route = router.currentRoute
        val defaults = router.defaultRoute
        val active = router.activeRoute
        // Probe callbacks run on a dedicated HandlerThread; execCheck posts commands to it, and
        // finally quits it once pending messages are handled.
        val probeThread = HandlerThread("CvbsProbe")
        probeThread.start()
        val handler = Handler(probeThread.looper)
        val execCheck = Executor { command -> handler.post(command) }
        try {
            Log.w(
                "CvbsRoute",
                "No image for $source on route $route (remembered=$active) -> probing",
            )
            val probeTargets = listOf(defaults.cvbs1, defaults.cvbs2)
            val candidateTargets = router.matchingCameras(probeTargets)
            // Lazy, so extraSockets is computed only if filterSources asks for it.
            val probeSet = lazy { router.extraSockets(candidateTargets, probeTargets) }
            var cvbs1Socket = route.cvbs1
            var cvbs1Signature: FloatArray? = null
            // The first candidate whose signature has a standard deviation of at least 4 wins.
            // Example: [10,10,10,10] gives 0 and counts as black, while [0,20,0,20] has mean 10
            // and deviation 10, so it is accepted.
            if (source == CameraSource.CVBS1) {
                for (socket in router.filterSources(
                    probeSet,
                    candidateTargets,
                    CameraSource.CVBS1,
                    route.cvbs1,
                    defaults.cvbs1,
                    active?.cvbs1,
                )) {
                    val signature = router.captureSignature(
                        caller,
                        handler,
                        execCheck,
                        CameraSource.CVBS1,
                        socket,
                        socket
                    ) ?: continue
                    val avg = signature.average()
                    val stdDev = kotlin.math.sqrt(
                        signature.fold(0.0) { acc, f -> acc + (f - avg) * (f - avg) } / signature.size
                    )
                    // A nearly uniform picture is treated as black.
                    if (stdDev < 4.0) continue
                    cvbs1Socket = socket
                    cvbs1Signature = signature
                    break
                }
            } else {
                // For a CVBS2 request, the current CVBS1 socket is sampled only as a reference for
                // mirror detection; a black picture gives no reference.
                val signature = router.captureSignature(
                    caller,
                    handler,
                    execCheck,
                    CameraSource.CVBS1,
                    route.cvbs1,
                    route.cvbs1
                )
                if (signature != null) {
                    val avg2 = signature.average()
                    val stdDev2 = kotlin.math.sqrt(
                        signature.fold(0.0) { acc, f -> acc + (f - avg2) * (f - avg2) } / signature.size
                    )
                    val isBlack = stdDev2 < 4.0
                    if (!isBlack) cvbs1Signature = signature
                }
            }

            var cvbs2Socket = route.cvbs2
            // CVBS2 is probed when it was requested or when CVBS1 moved, and it is then marked as
            // probed too.
            if (source == CameraSource.CVBS2 || cvbs1Socket != route.cvbs1) {
                synchronized(router.probedSources) {
                    router.probedSources.add(CameraSource.CVBS2)
                }
                // Each route offers its cvbs2 when that differs from its cvbs1, and the selected
                // CVBS1 socket otherwise; the active route is skipped when there is none.
                val first = if (route.cvbs1 != route.cvbs2) route.cvbs2 else cvbs1Socket
                val second = if (defaults.cvbs1 != defaults.cvbs2) defaults.cvbs2 else cvbs1Socket
                val third = active?.let { if (it.cvbs1 != it.cvbs2) it.cvbs2 else cvbs1Socket }
                for (socket in router.filterSources(
                    probeSet,
                    candidateTargets,
                    CameraSource.CVBS2,
                    first,
                    second,
                    third,
                )) {
                    val signature = router.captureSignature(
                        caller,
                        handler,
                        execCheck,
                        CameraSource.CVBS2,
                        socket,
                        cvbs1Socket
                    ) ?: continue
                    val avg3 = signature.average()
                    val stdDev3 = kotlin.math.sqrt(
                        signature.fold(0.0) { acc, f -> acc + (f - avg3) * (f - avg3) } / signature.size
                    )
                    if (stdDev3 < 4.0) continue
                    val reference = cvbs1Signature
                    if (reference != null) {
                        // Mean absolute difference against CVBS1. Example: four differences 2, 4,
                        // 6 and 8 sum to 20, a mean of 5, which is below 8, so the socket is
                        // skipped.
                        var difference = 0f
                        for (i in signature.indices) {
                            difference += kotlin.math.abs(signature[i] - reference[i])
                        }
                        // Same picture as CVBS1: this socket only mirrors the first input.
                        if (difference / signature.size < 8f) continue
                    }
                    cvbs2Socket = socket
                    break
                }
            }

            val chosen = CvbsPair(cvbs1Socket, cvbs2Socket)

            // A changed route becomes current; it is also remembered and persisted under the key
            // "route" only when it differs from the defaults.
            if (chosen == route) {
                Log.w("CvbsRoute", "Probe found nothing better than $route")
            } else {
                router.currentRoute = chosen
                if (chosen != defaults) {
                    router.activeRoute = chosen
                    router.prefs.edit().putString("route", chosen.toString()).apply()
                }
            }
        } finally {
            probeThread.quitSafely()
        }
        // Re-open on the route the probe selected.
        return openCamera(source, capturer)
    }

    /** Posted through IntCallbackRunnable: recovers the stream of generation [value]. */
    override fun accept(value: Int) = recoverCvbs(value)

    /**
     * Stops the pipeline and bumps the generation so late async opens are abandoned. The rest runs
     * under the lock that recoverCvbs holds while it checks running and stores a relay or camera.
     */
    fun release() {
        // Bumped before taking the lock, so first-frame waits and recovery loops see the change
        // without waiting for the lock.
        generation++
        synchronized(this) {
            // A second call after a completed release returns here without doing anything.
            if (!running && camera == null && feed == null) return
            running = false
            requestedSource = null
            // Blocks the calling thread until the publisher has stopped.
            runBlocking { publisher.stop() }
            feed?.stop()
            feed = null
            // The channel is closed only when an own camera was open.
            camera?.let { cam ->
                cam.stop()
                syuChannel.closeChannel()
            }
            camera = null
            capturer?.dispose()
            capturer = null
        }
    }

    companion object {
        private const val TAG = "UvxLiveStreamer"

        @Volatile var instance: CameraStreamer? = null
        private val deviceHelper = DeviceHelper()

        fun getInstance(context: Context): CameraStreamer = deviceHelper.getStreamer(context)
    }
}
