/*
 * Converts HttpClient values to and from the 64-bit handles passed across the FFI. lower gives
 * HttpClientImpl a cloned handle and registers any other implementation in handleMap, lift
 * reverses this, and read and write carry the handle as eight bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeHttpClient : FfiConverter<HttpClient, Long> {
    internal val handleMap = UniffiHandleMap<HttpClient>()

    override fun lower(value: HttpClient): Long {
        return when (value) {
            is HttpClientImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): HttpClient {
        // A handle with its low bit 0 is wrapped in a new HttpClientImpl. A handle with its low
        // bit 1 is fetched from handleMap through remove.
        if (value and 1L == 0L) {
            return HttpClientImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: HttpClient) = 8UL

    override fun write(value: HttpClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
