package io.livekit.uniffi

/**
 * Lifts errors defined in the livekit_datatrack bindings.
 */
public object PublishExceptionExternalErrorHandler : UniffiRustCallStatusErrorHandler<uniffi.livekit_datatrack.PublishException> {
    override fun lift(error_buf: RustBuffer.ByValue): uniffi.livekit_datatrack.PublishException {
        // copy the `RustBuffer` into the external bindings' buffer type and lift it there
        val value = uniffi.livekit_datatrack.RustBuffer.ByValue()
        // Only the three fields are copied, so both structs refer to the same underlying data
        // rather than a duplicate.
        value.capacity = error_buf.capacity
        value.len = error_buf.len
        value.data = error_buf.data
        return uniffi.livekit_datatrack.PublishException.ErrorHandler.lift(value)
    }
}
