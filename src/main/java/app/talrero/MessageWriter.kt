package app.talrero

import java.io.DataOutputStream

/** Largest accepted message length; anything bigger is treated as a protocol error. */
const val MAX_MSG_LEN = 64 * 1024 * 1024

class MessageWriter {
    companion object {
        /** Writes one message: type, payload length, payload. */
        @JvmStatic
        fun writeFrame(
            dos: DataOutputStream,
            type: Int,
            payload: ByteArray,
        ) {
            // Layout is a 4-byte big-endian type, then a 4-byte length, then the payload: 8 +
            // payload.size bytes. Nothing is flushed here.
            dos.writeInt(type)
            dos.writeInt(payload.size)
            dos.write(payload)
        }
    }
}
