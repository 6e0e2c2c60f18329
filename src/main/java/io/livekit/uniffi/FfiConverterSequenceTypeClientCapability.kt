/*
 * Encodes a list of ClientCapability as a 4-byte count followed by each element. Every element is
 * delegated to FfiConverterTypeClientCapability in list order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeClientCapability: FfiConverterRustBuffer<List<ClientCapability>> {
    override fun read(buf: ByteBuffer): List<ClientCapability> {
        // The count prefix tells read how many element reads to perform, and each read advances
        // buf past its element.
        val len = buf.getInt()
        return List<ClientCapability>(len) {
            FfiConverterTypeClientCapability.read(buf)
        }
    }

    override fun allocationSize(value: List<ClientCapability>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeClientCapability.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ClientCapability>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeClientCapability.write(it, buf)
        }
    }
}
