/*
 * Converts WsClient values to and from 64-bit FFI handles. WsClientImpl passes a cloned handle,
 * any other implementation is registered in handleMap, and read and write move the handle as eight
 * bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeWsClient : FfiConverter<WsClient, Long> {
    internal val handleMap = UniffiHandleMap<WsClient>()

    override fun lower(value: WsClient): Long {
        return when (value) {
            is WsClientImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): WsClient {
        // An even handle becomes a new WsClientImpl, and an odd one is taken from handleMap
        // through remove.
        if (value and 1L == 0L) {
            return WsClientImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: WsClient) = 8UL

    override fun write(value: WsClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
