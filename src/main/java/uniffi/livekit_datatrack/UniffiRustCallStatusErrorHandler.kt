/*
 * Maps a serialized error buffer to the exception type E for a failed call.
 */
package uniffi.livekit_datatrack

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
