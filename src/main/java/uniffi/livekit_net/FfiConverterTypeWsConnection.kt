/*
 * Converts WsConnection values to and from 64-bit FFI handles. lower clones the handle of a
 * WsConnectionImpl or inserts any other implementation into handleMap, lift undoes this, and read
 * and write move the handle as eight bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeWsConnection : FfiConverter<WsConnection, Long> {
    internal val handleMap = UniffiHandleMap<WsConnection>()

    override fun lower(value: WsConnection): Long {
        return when (value) {
            is WsConnectionImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): WsConnection {
        // A handle with low bit 0 is wrapped in a new WsConnectionImpl, and an odd handle is
        // fetched from handleMap with remove.
        if (value and 1L == 0L) {
            return WsConnectionImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: WsConnection) = 8UL

    override fun write(value: WsConnection, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
