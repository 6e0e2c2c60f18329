/*
 * Turns a CALL_ERROR status from calls that declare no error type into an InternalException,
 * freeing the unused error buffer first.
 */
package uniffi.livekit_datatrack

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
