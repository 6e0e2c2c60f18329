package app.obralin

import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer

/**
 * Khởi động publisher với kích thước cho trước, 20 fps, rồi trả về kết quả.
 */
class StartSizedStreamAction(
    private val streamer: ExtraCameraStreamer,
    private val trackId: String,
    private val capturer: ExternalI420Capturer,
    private val width: Int,
    private val height: Int
) {
    /**
     * Frame rate stays fixed at 20 and only the size varies. Returns the result of start
     * unchanged.
     */
    suspend fun run(): Boolean =
        streamer.publisher.start(trackId, capturer, width, height, 20)
}
