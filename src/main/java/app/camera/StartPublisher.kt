/*
 * Starts the streamer's publisher for the device and capturer at the size's width and height,
 * passing 20 last.
 */
package app.camera

import android.util.Size
import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer

suspend fun startPublisher(
    streamer: CameraStreamer,
    deviceId: String,
    capturer: ExternalI420Capturer,
    size: Size
) = streamer.publisher.start(deviceId, capturer, size.width, size.height, 20)
