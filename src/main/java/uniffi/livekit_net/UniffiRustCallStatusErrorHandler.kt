/*
 * Converts the error buffer of a failed call into an error value of type E.
 */
package uniffi.livekit_net

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
