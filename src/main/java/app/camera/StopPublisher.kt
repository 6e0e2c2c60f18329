/*
 * Stops the given streamer's publisher from within a coroutine.
 */
package app.camera

suspend fun stopPublisher(streamer: CameraStreamer) {
    streamer.publisher.stop()
}
