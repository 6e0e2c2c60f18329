/*
 * Picks which camera ids carry the CVBS video inputs and records a brightness signature from a
 * camera so its feeds can be told apart. The route comes from a system property at construction. A
 * stored "route" preference can override it through activeRoute, and currentRoute tracks the route
 * in use until resetRoute restores the default. Output-size signatures are read lazily, once for
 * all cameras, and feed matchingCameras. filterSources and resetRoute share seenSources under the
 * probedSources lock, so each source gets its candidate list once per reset. captureSignature
 * blocks its caller for up to three seconds while camera callbacks run on the given executor and
 * handler.
 */
package app.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import app.camera2.CameraSource
import vector.path.PathShapes
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class CvbsCameraRouter(context: Context) {

    val prefs = context.applicationContext.getSharedPreferences("cvbs", Context.MODE_PRIVATE)
    val cameraManager = context.applicationContext.getSystemService(CameraManager::class.java)!!
    /**
     * Decided once from the decoder property: an RN6854 decoder puts the two inputs on cameras 9
     * and 11, and any other value puts both on camera 1.
     */
    val defaultRoute = if (CameraUtils.getSystemProperty("sys.fyt.back_video_ic") == "RN6854") {
        // RN6854 decoder: route through cameras 9 and 11
        CvbsPair("9", "11").also {
            val refProp = CameraUtils.getSystemProperty("persist.lsec.c6854.ref_format")
            // A wrong reference format only logs a warning; the 9/11 route is kept either way.
            if (refProp != "6") PathShapes.logWarning("persist.lsec.c6854.ref_format=[", refProp, "]: CVBS2 needs 6", "CvbsRoute")
        }
    } else {
        CvbsPair("1", "1")
    }
    /**
     * The stored value must be "a,b" with exactly two non-empty trimmed parts. The route is
     * rejected if either part is a listed camera id or a /dev/video path. It is also dropped when
     * it equals defaultRoute, so null means "use the default". For example, " 9 , 11" on an RN6854
     * yields CvbsPair("9","11"), which matches the default and becomes null.
     */
    @Volatile
    var activeRoute: CvbsPair? = prefs.getString("route", null)
        ?.split(',')
        ?.map { it.trim() }
        ?.takeIf { it.size == 2 && it.all(String::isNotEmpty) }
        ?.takeIf { parts -> parts.none { it in CameraUtils.getCameraIds() || it.contains("/dev/video") } }
        ?.let { CvbsPair(it[0], it[1]) }
        ?.takeUnless { it == defaultRoute }
    /**
     * Starts as defaultRoute, and resetRoute sets it back.
     */
    @Volatile
    var currentRoute = defaultRoute

    // Camera id -> supported output sizes, used to group cameras with the same stream layout
    val signatures = lazy {
        // Cameras whose characteristics cannot be read, or that have no stream map, are left out,
        // so lookups for them return null.
        cameraManager.cameraIdList.mapNotNull { id -> listSizes(id)?.let { id to it } }.toMap()
    }
    /**
     * Holds the sources that have already received their candidate list since the last reset;
     * guarded by the probedSources lock.
     */
    val seenSources = hashSetOf<CameraSource>()
    val probedSources = hashSetOf<Any>()

    /**
     * Adds other cameras only when no requested id shares a signature with a listed camera.
     * Example: listed "0" has "1280x720,640x480", camera "5" has the same sizes, and cvbs ["9"]
     * has none, so the result is {"0","5"}. If listed cameras have no signatures, or any cvbs id
     * already matches one, the listed ids are returned unchanged.
     */
    fun matchingCameras(cvbs: List<String>): Set<String> = signatures.value.let { sigs ->
        val ids = CameraUtils.getCameraIds()
        val cvbsVecs = ids.mapNotNull(sigs::get).toSet()
        if (cvbsVecs.isEmpty()) ids
        else if (cvbs.any { sigs[it] in cvbsVecs }) ids
        else ids + sigs.filterValues { it in cvbsVecs }.keys
    }

    /**
     * /dev/video paths count without any lookup. Other ids count only with an external lens, and
     * an id the camera service rejects gives false.
     */
    fun isBackCamera(id: String): Boolean =
        id.contains("/dev/video") ||
                runCatching { cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL }
                    .getOrDefault(false)

    fun captureSignature(
        acceptsChannel: (Int) -> Boolean,
        handler: Handler,
        executor: Executor,
        route: CameraSource,
        sourceId: String,
        id: String?,
    ): FloatArray? {
        // Only CVBS1, or a source opened under the requested id, has a channel to check; with a
        // null channel the capture always runs.
        val channel = if (route == CameraSource.CVBS1 || sourceId == id) route.channel else null
        if (channel != null && !acceptsChannel(channel)) return null
        val reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 3)
        // On API level S and below, a second PRIVATE surface joins the session, and its frames are
        // closed as soon as they arrive so its two buffers never run out.
        val privateReader = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            ImageReader.newInstance(1280, 720, ImageFormat.PRIVATE, 2).apply { setOnImageAvailableListener({ it.acquireNextImage()?.close() }, handler) }
        } else null
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
        val latch = CountDownLatch(1)
        var signature: FloatArray? = null
        var processed = 0

        // The first frame's per-row mean luminance serves as the signature
        reader.setOnImageAvailableListener({ imageReader ->
            imageReader.acquireLatestImage()?.use { img ->
                if (processed++ == 0) {
                    val plane = img.planes[0]
                    val buffer = plane.buffer
                    // Each entry is the mean of plane 0 (luma) over one row. For a 1280x720 frame,
                    // row r sums 1280 bytes at r*rowStride + col*pixelStride, each masked to
                    // 0..255, then divides by 1280, giving 720 values.
                    signature = FloatArray(img.height) { row ->
                        var sum = 0f
                        for (col in 0 until img.width) {
                            sum += buffer.get(row * plane.rowStride + col * plane.pixelStride).toInt() and 0xFF
                        }
                        sum / img.width
                    }
                    latch.countDown()
                }
            }
        }, handler)

        // Closes whatever the callbacks managed to open; each close is wrapped so one failure does
        // not skip the other.
        fun release() {
            runCatching { session?.close() }
            runCatching { device?.close() }
        }

        try {
            // The device opens asynchronously. onOpened builds a session on both surfaces and
            // starts a repeating preview request, and the first YUV frame ends the wait.
            cameraManager.openCamera(sourceId, executor, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    device = camera
                    val surfaces = listOfNotNull(reader.surface, privateReader?.surface)
                    camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(captureSession: CameraCaptureSession) {
                            session = captureSession
                            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                surfaces.forEach { addTarget(it) }
                            }.build()
                            captureSession.setRepeatingRequest(request, null, handler)
                        }

                        // This and the device failure callbacks count the latch down, so the
                        // caller stops waiting early with a null signature.
                        override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                            latch.countDown()
                        }
                    }, handler)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    latch.countDown()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    latch.countDown()
                }
            })
            // Returns on the first frame, on a failure callback, or after three seconds; a timeout
            // leaves signature null.
            latch.await(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // A failed capture leaves the signature empty
        } finally {
            release()
            // The readers are closed on the handler thread that runs their listeners, so the close
            // is queued behind any frame callback already posted there.
            handler.post {
                reader.close()
                privateReader?.close()
            }
        }

        return signature
    }

    /**
     * Non-null ids come first, and the lazy candidates are evaluated and appended only the first
     * time route is seen since the last resetRoute. Example: ids ("3", null) with candidates
     * ["3","5"] and no exclusions gives ["3","5"] the first time and ["3"] afterwards.
     */
    fun filterSources(candidates: Lazy<List<String>>, exclude: Set<String>, route: CameraSource, vararg ids: String?): List<String> =
        (ids.filterNotNull() + if (synchronized(probedSources) { seenSources.add(route) }) candidates.value else emptyList<String>())
            .distinct()
            .filterNot(exclude::contains)

    /**
     * Other cameras a CVBS input may sit on: the preferred ids first, then every listed camera,
     * without the excluded ids and without cameras that offer no 1280x720 YUV output.
     */
    fun extraSockets(exclude: Set<String>, preferred: List<String>): List<String> =
        (preferred + cameraManager.cameraIdList)
            .distinct()
            .filterNot(exclude::contains)
            .filterNot { SwitchFunction(this, 0).invoke(it) as Boolean }

    fun resetRoute() {
        // Clears both sets under the lock filterSources uses, so every source gets its candidates
        // again on its next call.
        synchronized(probedSources) { probedSources.clear(); seenSources.clear() }
        if (currentRoute != defaultRoute) {
            currentRoute = defaultRoute
        }
    }

    /**
     * Sizes are sorted as strings, so 640x480, 1280x720 and 1920x1080 become
     * "1280x720,1920x1080,640x480"; any exception or a missing map yields null.
     */
    fun listSizes(id: String): String? = runCatching {
        cameraManager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)
            ?.map { "${it.width}x${it.height}" }
            ?.sorted()
            ?.joinToString(",")
    }.getOrNull()
}
