/*
 * Defines the sealed error for failed packet delivery; its ErrorHandler turns a Rust error buffer
 * into an exception through FfiConverterTypePacketDeliveryError.
 */
package io.livekit.uniffi

sealed class PacketDeliveryException(
) : Exception() {
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PacketDeliveryException> {
        override fun lift(error_buf: RustBuffer.ByValue): PacketDeliveryException = FfiConverterTypePacketDeliveryError.lift(error_buf)
    }

    
    class Failed(
        val reason: kotlin.String
    ) : PacketDeliveryException() {
        /**
         * The message takes the form reason=<reason>.
         */
        @Suppress("UNNECESSARY_SAFE_CALL")
        override val message
            get() = "reason=${ reason }"
    }
    
}
