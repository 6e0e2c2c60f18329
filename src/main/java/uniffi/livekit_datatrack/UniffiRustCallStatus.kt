/*
 * Mirrors the native call status struct that FFI calls fill in, made of a one-byte code and an
 * error buffer. Codes 0, 1 and 2 mean success, error and panic, and any other code returns false
 * from all three checks.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code.toInt() == 0

    fun isError(): Boolean = code.toInt() == 1

    fun isPanic(): Boolean = code.toInt() == 2

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    companion object {
            /**
             * Builds the by-value variant, which JNA passes as a struct copy rather than a
             * pointer.
             */
            fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
                val callStatus = UniffiRustCallStatus.ByValue()
                callStatus.code = code
                callStatus.error_buf = errorBuf
                return callStatus
            }
    }
}
