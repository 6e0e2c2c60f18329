package io.livekit.uniffi

/**
 * Lifts errors defined in the livekit_datatrack bindings.
 */
public object PushFrameErrorReasonExternalErrorHandler : UniffiRustCallStatusErrorHandler<uniffi.livekit_datatrack.PushFrameErrorReason> {
    /**
     * The livekit_datatrack bindings use their own RustBuffer class, so this buffer cannot be
     * passed to them directly.
     */
    override fun lift(error_buf: RustBuffer.ByValue): uniffi.livekit_datatrack.PushFrameErrorReason {
        // copy the `RustBuffer` into the external bindings' buffer type and lift it there
        val value = uniffi.livekit_datatrack.RustBuffer.ByValue()
        value.capacity = error_buf.capacity
        value.len = error_buf.len
        value.data = error_buf.data
        return uniffi.livekit_datatrack.PushFrameErrorReason.ErrorHandler.lift(value)
    }
}
