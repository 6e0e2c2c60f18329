/*
 * Mirrors the native call-status struct that Rust fills in, holding a result code plus an error
 * buffer, with helpers to test the code.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * This field order must match the native layout, because JNA assigns memory offsets in this order.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField
    var code: Byte = 0
    @JvmField
    var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean {
        // The three helpers test for 0, 1 and 2, so any other code makes all three return false.
        return code == 0.toByte()
    }

    fun isError(): Boolean {
        return code == 1.toByte()
    }

    fun isPanic(): Boolean {
        return code == 2.toByte()
    }

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val value = UniffiRustCallStatus.ByValue()
            value.code = code
            value.error_buf = errorBuf
            return value
        }
    }

    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
