package app.obralin

/**
 * Dừng publisher của streamer.
 */
class StopPublisherAction(private val streamer: ExtraCameraStreamer) {
    /**
     * Suspends until publisher.stop returns, so it needs a coroutine.
     */
    suspend fun run() {
        streamer.publisher.stop()
    }
}
