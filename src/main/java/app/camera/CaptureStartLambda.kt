package app.camera

import android.util.Size
import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer

/**
 * Uses the size's width and height, and the last argument is always 20.
 */
suspend fun captureStartLambda(
    streamer: CameraStreamer,
    impression: String,
    receiveSource: ExternalI420Capturer,
    point: Size
) = streamer.publisher.start(impression, receiveSource, point.width, point.height, 20)
