package app.obralin

import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking

/**
 * Chạy đồng bộ publisher.start(track, capturer) ở 1280x720, 20 fps
 * rồi trả về kết quả.
 */
class StartCapturerTask(
    private val streamer: ExtraCameraStreamer,
    private val trackId: String,
    private val capturer: ExternalI420Capturer
) : Supplier<Boolean> {
    /**
     * runBlocking holds the calling thread until publisher.start returns.
     */
    override fun get(): Boolean = runBlocking {
        streamer.publisher.start(trackId, capturer, 1280, 720, 20)
    }
}
