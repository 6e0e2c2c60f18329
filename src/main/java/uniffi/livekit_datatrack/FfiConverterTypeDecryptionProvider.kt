/*
 * Passes DecryptionProvider objects across the boundary as 64-bit values. A DecryptionProviderImpl
 * goes as a cloned handle, and any other implementation is stored in handleMap and sent as that
 * map's handle.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDecryptionProvider : FfiConverter<DecryptionProvider, Long> {
    internal val handleMap = UniffiHandleMap<DecryptionProvider>()

    override fun lower(value: DecryptionProvider): Long {
        if (value is DecryptionProviderImpl) {
            return value.uniffiCloneHandle()
        }
        val handle = handleMap.insert(value)
        return handle
    }

    override fun lift(value: Long): DecryptionProvider {
        // An even value is taken as a Rust pointer and an odd one as a handleMap handle, so lift
        // relies on handleMap handles having the low bit set.
        if ((1L and value) == 0L) {
            // Pointer to a Rust struct
            return DecryptionProviderImpl(UniffiWithHandle, value)
        }
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): DecryptionProvider {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: DecryptionProvider) = 8UL

    override fun write(value: DecryptionProvider, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

}
