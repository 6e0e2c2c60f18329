package app.talrero

import android.content.Context
import java.io.DataOutputStream

/** Largest accepted message length; anything bigger is treated as a protocol error. */
const val MAX_MSG_LEN = 64 * 1024 * 1024

class HubProvider {
    fun getInstance(context: Context): TalreRoController {
        // Fast path: once created, the controller is returned without taking the lock.
        TalreRoController.talreRo?.let { return it }
        // This checks again under the lock so concurrent callers create at most one controller.
        // The application context avoids holding a shorter-lived one.
        synchronized(this) {
            return TalreRoController.talreRo
                ?: TalreRoController(context.applicationContext).also { TalreRoController.talreRo = it }
        }
    }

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
