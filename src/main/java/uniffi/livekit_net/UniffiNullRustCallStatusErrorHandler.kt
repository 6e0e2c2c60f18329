/*
 * Handles call errors that have no typed error: it frees the buffer first so its native memory is
 * released, then reports a generic InternalException.
 */
package uniffi.livekit_net

internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
