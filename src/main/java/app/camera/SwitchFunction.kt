package app.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import com.soldeno.remote.tablet.services.media.youtube.YouTubeSearchParsers
import org.json.JSONArray

class SwitchFunction(
    val target: Any,
    val selector: Int,
) : (Any?) -> Any? {
    /**
     * Dispatch by selector: each branch casts target and p1 to its own types, so a mismatched pair
     * throws ClassCastException, and a selector without a branch throws.
     */
    override fun invoke(p1: Any?): Any? = when (selector) {
        // true when the camera offers no 1280x720 YUV output, or its characteristics can't be read
        0 -> { p1 as String
    with(target as CvbsCameraRouter) {
        // An unknown camera id or an access failure throws here, and runCatching turns it into
        // false, so after the negation the result is true.
        runCatching {
            val config = cameraManager.getCameraCharacteristics(p1).get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            )
            // A missing stream configuration map also counts as no 1280x720 YUV size.
            config?.getOutputSizes(ImageFormat.YUV_420_888)?.any {
                it.width == 1280 && it.height == 720
            } ?: false
        }.getOrDefault(false).not()
    }
        }
        // p1 must be an Int index here; anything else throws.
        5 -> { val index = p1 as Int
    with(target as JSONArray) {
        YouTubeSearchParsers.textAt(this, index)
    }
        }
        else -> throw IllegalArgumentException("selector $selector")
    }
}
