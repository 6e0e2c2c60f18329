/*
 * Converts and samples camera YUV planes and resolves camera ids from system properties.
 * packYuv420 relies on copyPlane for each plane, averagePlaneBrightness and downsampleGrid read
 * raw bytes at fixed grid points, and imageToJpeg builds an NV21 array before compressing it.
 * getCameraIds extends getCameraPortMap, and both read properties through getSystemProperty.
 */
package app.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import app.camera2.CameraSource
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object CameraUtils {
    /**
     * Copies height rows of width bytes from src, with rows srcStride apart, into dst at its
     * current position. dstStride acts as the step between source samples: a value of 1 copies
     * each row in bulk, and any other value reads every dstStride-th byte, which packs interleaved
     * chroma into adjacent bytes.
     */
    fun copyPlane(src: ByteBuffer, srcStride: Int, dst: ByteBuffer, dstStride: Int, width: Int, height: Int) {
        // A duplicate keeps the caller's src position and limit unchanged.
        val src = src.duplicate()
        if (dstStride == 1) {
            val tmp = src.duplicate()
            for (row in 0 until height) {
                val offset = row * srcStride
                // The limit is set before the position, so the position never exceeds the limit,
                // and put then moves exactly width bytes.
                tmp.limit(offset + width)
                tmp.position(offset)
                dst.put(tmp)
                tmp.limit(src.capacity())
            }
        } else {
            for (row in 0 until height) {
                val offset = row * srcStride
                for (col in 0 until width) {
                    dst.put(src.get(offset + col * dstStride))
                }
            }
        }
    }

    /**
     * Writes all of Y, then all of U, then all of V into out. The parameters mix buffers and sizes
     * out of plane order.
     */
    fun packYuv420(
        y: ByteBuffer,
        width: Int,
        u: ByteBuffer,
        height: Int,
        v: ByteBuffer,
        yRowStride: Int,
        out: ByteBuffer,
        uvRowStride: Int,
        uvPixelStride: Int,
    ) {
        val capacity = out.capacity()
        // For 640x480 this is 307200 luma bytes plus 2*320*240 chroma bytes, 460800 in all.
        val uvCapacity = width * height + 2 * (width / 2) * (height / 2)
        if (capacity < uvCapacity) {
            throw IllegalArgumentException("Output buffer too small")
        }
        out.clear()
        copyPlane(y, yRowStride, out, 1, width, height)
        copyPlane(u, uvRowStride, out, uvPixelStride, width / 2, height / 2)
        copyPlane(v, uvRowStride, out, uvPixelStride, width / 2, height / 2)
        out.flip()
    }

    /**
     * Returns the mean unsigned byte over a 16x16 sample grid, or 0 if no sample lies inside the
     * buffer. Any plane other than 0 is treated as half width and half height.
     */
    fun averagePlaneBrightness(image: Image, planeIndex: Int): Int {
        val plane = image.planes[planeIndex]
        val buffer = plane.buffer
        val denom = 16
        val width = image.width / if (planeIndex == 0) 1 else 2
        val height = image.height / if (planeIndex == 0) 1 else 2
        var sum = 0
        var count = 0
        val half = 2 * denom

        for (i in 0 until denom) {
            val rowOffset = ((height / half) + (i * height / denom)) * plane.rowStride
            for (j in 0 until denom) {
                // Samples fall at cell centres: for width 640 the first x is 640/32 = 20, then
                // every 640/16 = 40, up to 620.
                val offset = rowOffset + (((width / half) + (j * width / denom)) * plane.pixelStride)
                if (offset < buffer.capacity()) {
                    sum += buffer.get(offset).toInt() and 255
                    count++
                }
            }
        }

        return if (count > 0) sum / count else 0
    }

    /**
     * Fills outGrid row-major at gy*32+gx, so it needs 576 entries, with the means of a 32x18 grid
     * of cells. The block loops run only 1 and 2, so each cell averages 4 samples at 1/3 and 2/3
     * of its size: at 1920x1080, cell (0,0) reads x and y at 20 and 40.
     */
    fun downsampleGrid(
        plane: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        outGrid: FloatArray,
    ) {
        val gridW = 32
        val gridH = 18
        val blockW = 3
        val blockH = 3
        val stepX = width / gridW
        val stepY = height / gridH
        val offX = 1
        val offY = 1

        var gy = 0
        while (gy < gridH) {
            var gx = 0
            while (gx < gridW) {
                var sum = 0
                var by = offY
                while (by < blockH) {
                    val pyRel = by * stepY / blockH
                    val pyAbs = gy * stepY + pyRel
                    val yOff = pyAbs * rowStride
                    var bx = offX
                    while (bx < blockW) {
                        val pxRel = bx * stepX / blockW
                        val pxAbs = gx * stepX + pxRel
                        val idx = yOff + pxAbs * pixelStride
                        // This absolute read is unchecked, so every sampled offset must lie inside
                        // plane.
                        sum += plane.get(idx).toInt() and 255
                        bx++
                    }
                    by++
                }
                val cnt = (blockW - offX) * (blockH - offY)
                outGrid[gy * gridW + gx] = sum / cnt.toFloat()
                gx++
            }
            gy++
        }
    }

    /**
     * Returns null for input that is not YUV_420_888, for fewer than three planes, for a crop that
     * is empty after rounding, or when compression fails.
     */
    @JvmStatic
    fun imageToJpeg(image: Image, quality: Int): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 3) {
            return null
        }

        val crop = image.cropRect ?: Rect(0, 0, image.width, image.height)
        // Rounding down to even keeps each 2x2 luma block on one chroma sample: a 641x481 crop at
        // (3,5) becomes 640x480 at (2,4).
        val width = crop.width() and 1.inv()
        val height = crop.height() and 1.inv()
        if (width <= 0 || height <= 0) {
            return null
        }

        val left = crop.left and 1.inv()
        val top = crop.top and 1.inv()
        val nv21 = ByteArray((width * height) * 3 / 2)
        var outIndex = 0
        val (yPlane, uPlane, vPlane) = image.planes

        val yBuffer = yPlane.buffer.duplicate()
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        if (yPixelStride == 1) {
            repeat(height) { row ->
                yBuffer.position((top + row) * yRowStride + left)
                yBuffer.get(nv21, outIndex, width)
                outIndex += width
            }
        } else {
            repeat(height) { row ->
                val base = (top + row) * yRowStride + left * yPixelStride
                repeat(width) { col ->
                    nv21[outIndex++] = yBuffer.get(base + col * yPixelStride)
                }
            }
        }

        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()
        val uRowStride = uPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vRowStride = vPlane.rowStride
        val vPixelStride = vPlane.pixelStride
        val uvWidth = width / 2
        val uvHeight = height / 2
        val uvLeft = left / 2
        val uvTop = top / 2

        // NV21 puts V before U in each pair, and each chroma plane is read with its own strides.
        repeat(uvHeight) { row ->
            val uBase = (uvTop + row) * uRowStride + uvLeft * uPixelStride
            val vBase = (uvTop + row) * vRowStride + uvLeft * vPixelStride
            repeat(uvWidth) { col ->
                nv21[outIndex++] = vBuffer.get(vBase + col * vPixelStride)
                nv21[outIndex++] = uBuffer.get(uBase + col * uPixelStride)
            }
        }

        val output = ByteArrayOutputStream(width * height / 4)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        return if (yuvImage.compressToJpeg(Rect(0, 0, width, height), quality, output)) {
            output.toByteArray()
        } else {
            null
        }
    }

    /**
     * The else list covers unknown platforms and an unreadable property, which reads as empty.
     * Each list is taken positionally as front, rear, left, right.
     */
    fun getCameraPortMap(): Map<CameraSource, String> {
        val platform = getSystemProperty("ro.fyt.platform")
        val ports =
            when (platform) {
                "823" -> listOf("4", "6", "2", "0")
                "6315" -> listOf("2", "6", "4", "3")
                "6316" -> listOf("0", "6", "4", "3")
                "6319" -> listOf("0", "6", "4", "3")
                else -> listOf("5", "6", "4", "3")
            }
        val (front, rear, left, right) = ports
        return mapOf(
            CameraSource.CAM360_FRONT to front,
            CameraSource.CAM360_REAR to rear,
            CameraSource.CAM360_LEFT to left,
            CameraSource.CAM360_RIGHT to right,
        )
    }

    /**
     * Adds "7" and "14" only when camera360 is "5" and the platform is none of the three listed.
     * The set drops duplicates.
     */
    fun getCameraIds(): Set<String> {
        val camera360 = getSystemProperty("persist.syu.camera360")
        val platform = getSystemProperty("ro.fyt.platform")
        val ports =
            if (camera360 == "5" && platform !in setOf("6315", "6316", "6319")) {
                setOf("7", "14")
            } else {
                emptySet()
            }
        return getCameraPortMap().values.toSet() + ports
    }

    /**
     * Calls SystemProperties.get statically by reflection. Any failure, such as a missing class or
     * method, yields an empty string.
     */
    fun getSystemProperty(key: String): String {
        return runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, key) as String
        }.getOrDefault("")
    }
}
